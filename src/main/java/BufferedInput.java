/*
 * Decodes a byte stream into chars, refilling a 1024-byte buffer as it goes. readByte feeds
 * readChar. On the first char, readChar checks for the FF FE mark and then decodes either
 * little-endian 16-bit units or UTF-8 sequences. read fills the caller's array.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * 带缓冲的 UTF-8 字符输入流, 跳过 BOM; 以 FF FE 开头时按 UTF-16LE 解码 (LyricsFile.save 写的格式)
 */
public final class BufferedInput extends Reader {
    private InputStream in;
    private byte[] buf = new byte[1024];
    private int pos, count;
    /**
     * The low surrogate of a four-byte UTF-8 character is waiting here for the next call, or -1
     * when there is none.
     */
    private int pending = -1;
    /**
     * read sets this after the first char, so the FF FE check in readChar runs only on that first
     * char.
     */
    private boolean started = false;
    private boolean utf16le = false;

    public BufferedInput(InputStream in) {
        this(in, 3);
    }

    public BufferedInput(InputStream in, int encoding) {
        if (in == null) {
            throw new NullPointerException();
        }
        this.in = in;
    }

    private int readByte() throws IOException {
        if (pos >= count) {
            pos = 0;
            // A read of 0 or fewer bytes counts as the end, and count stays 0 so every later call
            // also returns -1.
            if ((count = in.read(buf, 0, buf.length)) <= 0) {
                count = 0;
                return -1;
            }
        }
        return buf[pos++] & 0xFF;
    }

    private int readChar() throws IOException {
        int c;
        if (pending >= 0) {
            c = pending;
            pending = -1;
            return c;
        }
        if (!started && readByte() >= 0) {
            // Looks at the first bytes for the UTF-16LE mark FF FE.
            pos--;
            if (count - pos >= 2 && buf[pos] == (byte) 0xFF && buf[pos + 1] == (byte) 0xFE) {
                utf16le = true;
                pos += 2;
            }
        }
        if (utf16le) {
            // Low byte first, so 41 00 gives 0x0041. A lone trailing byte ORs with -1 << 8, gives
            // a negative value, and read treats it as the end.
            return (c = readByte()) < 0 ? c : c | (readByte() << 8);
        }
        if ((c = readByte()) < 0x80) {
            return c;
        } else if (c >= 0xF0) {
            // F0 9F 98 80 gives 0x1F600, minus 0x10000 is 0xF600. That returns high 0xD83D now and
            // leaves low 0xDE00 in pending.
            c = ((c & 0x07) << 18) | ((readByte() & 0x3F) << 12) | ((readByte() & 0x3F) << 6) | (readByte() & 0x3F);
            c -= 0x10000;
            pending = 0xDC00 | (c & 0x3FF);
            return 0xD800 | ((c >> 10) & 0x3FF);
        } else if (c >= 0xE0) {
            return ((c & 0x0F) << 12) | ((readByte() & 0x3F) << 6) | (readByte() & 0x3F);
        } else if (c >= 0xC0) {
            return ((c & 0x1F) << 6) | (readByte() & 0x3F);
        }
        // A stray continuation byte (0x80 to 0xBF) passes through as its own value.
        return c;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int i = 0;
        while (i < len) {
            int c = readChar();
            if (!started) {
                started = true;
                // A first char of U+FEFF, such as UTF-8 EF BB BF, is dropped and does not count
                // toward len.
                if (c == 0xFEFF) {
                    continue;
                }
            }
            if (c < 0) {
                break;
            }
            cbuf[off + i++] = (char) c;
        }
        // -1 only when nothing was stored and at least one char was asked for, so len 0 returns 0.
        return (i == 0 && len > 0) ? -1 : i;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    public static String bytesToString(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
