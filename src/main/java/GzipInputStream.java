/*
 * Inflates a DEFLATE stream, optionally wrapped in gzip (type 1), as a pull-based InputStream.
 * read runs a state machine that survives between calls: block header, stored block, Huffman
 * block, end. A pending back-reference length and distance carry over to the next call. Bits are
 * read least-significant first through need and getBits. Every output byte also goes into a 32 KiB
 * ring window that back-references copy from. For gzip input the constructor skips the header, and
 * the trailer is read once the last block ends. The trailer is checked against the running CRC-32
 * and size only when checkCrc is set.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 解压 gzip (type 1) 或原始 deflate 数据流
 */
public final class GzipInputStream extends InputStream {
    /**
     * Order in which a dynamic block header lists the code lengths of the 19-symbol code-length
     * alphabet.
     */
    private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    /**
     * Identity table, symbol i for code i, handed to buildDecodeTree. Its 288 entries cover the
     * largest alphabet, literal/length.
     */
    private static final int[] VALUES = new int[288];
    static {
        for (int i = 0; i < VALUES.length; i++) {
            VALUES[i] = i;
        }
    }

    private InputStream in;
    private int type;
    private boolean checkCrc;
    /**
     * bits[0] holds buffered input bits, oldest in the low bits, and bits[1] holds how many are
     * valid.
     */
    private long[] bits = new long[2];
    /**
     * Counts zero bytes added past the end of the input.
     */
    private int eofPad;
    private byte[] window = new byte[0x8000];
    private int wpos;
    private int copyLen, copyDist;
    private int storedLeft;
    private int state; // 0 块头, 1 存储块, 2 压缩块, 3 结束
    private boolean lastBlock;
    private short[] litTree = new short[4 * 288];
    private short[] distTree = new short[4 * 32];
    private int[] crcTable = new int[256];
    private int crc, size;

    public GzipInputStream(InputStream in, int type, boolean checkCrc) throws IOException {
        this.in = in;
        this.type = type;
        this.checkCrc = checkCrc;
        if (type == 1) {
            GzipUtil.skipGzipHeader(in);
        }
    }

    private void need(int n) throws IOException {
        while (bits[1] < n) {
            int b = in.read();
            if (b < 0) {
                // Up to four zero bytes are added past the end so a 15-bit look-ahead near the end
                // can still be met. A fifth missing byte throws EOFException.
                if (++eofPad > 4) {
                    throw new EOFException();
                }
                b = 0;
            }
            bits[0] |= ((long) b) << bits[1];
            bits[1] += 8;
        }
    }

    private int getBits(int n) throws IOException {
        need(n);
        // Takes the n lowest bits. For example, a buffer of 0b1011 with 4 bits and getBits(2) give
        // 3, leaving 0b10 with 2 bits.
        int v = (int) (bits[0] & ((1L << n) - 1));
        bits[0] >>>= n;
        bits[1] -= n;
        return v;
    }

    private int symbol(short[] tree) throws IOException {
        // 15 bits are the longest Huffman code, so they are buffered before the shared buffer is
        // handed to readSymbol.
        need(15);
        return GzipUtil.readSymbol(bits, tree);
    }

    private void alignToByte() {
        // Bytes are always added whole, so dropping bits[1] mod 8 bits discards the rest of the
        // current byte. For example, 13 buffered bits become 8.
        int n = (int) (bits[1] & 7);
        bits[0] >>>= n;
        bits[1] -= n;
    }

    private static void buildTree(byte[] lens, short[] tree) {
        int[] code = new int[lens.length];
        GzipUtil.assignHuffmanCodes(code, lens);
        // DEFLATE sends Huffman codes most-significant bit first, while bits here come
        // least-significant first, so the codes are reversed before the tree is built.
        GzipUtil.reverseBits(code, lens);
        GzipUtil.buildDecodeTree(code, lens, VALUES, tree);
    }

    private void readDynamicTrees() throws IOException {
        int hlit = getBits(5) + 257;
        int hdist = getBits(5) + 1;
        // hlit is 257..288, hdist is 1..32 and hclen is 4..19. Lengths not listed stay 0.
        int hclen = getBits(4) + 4;
        byte[] clens = new byte[19];
        for (int i = 0; i < hclen; i++) {
            clens[CODE_LENGTH_ORDER[i]] = (byte) getBits(3);
        }
        short[] clTree = new short[4 * 19];
        buildTree(clens, clTree);

        // Literal and distance lengths are read as one sequence, so a repeat run may cross from
        // one table into the other.
        byte[] lens = new byte[hlit + hdist];
        for (int i = 0; i < lens.length;) {
            int sym = symbol(clTree);
            if (sym < 16) {
                lens[i++] = (byte) sym;
            } else {
                int repeat;
                byte value = 0;
                // Symbol 16 repeats the previous length 3 to 6 times, so it is invalid as the
                // first entry. Symbol 17 writes 3 to 10 zeros and symbol 18 writes 11 to 138
                // zeros.
                if (sym == 16) {
                    if (i == 0) {
                        throw new IOException("6");
                    }
                    value = lens[i - 1];
                    repeat = 3 + getBits(2);
                } else if (sym == 17) {
                    repeat = 3 + getBits(3);
                } else {
                    repeat = 11 + getBits(7);
                }
                // A run that would overrun the declared table size is rejected.
                if (i + repeat > lens.length) {
                    throw new IOException("6");
                }
                while (repeat-- > 0) {
                    lens[i++] = value;
                }
            }
        }
        byte[] litLens = new byte[hlit];
        byte[] distLens = new byte[hdist];
        System.arraycopy(lens, 0, litLens, 0, hlit);
        System.arraycopy(lens, hlit, distLens, 0, hdist);
        buildTree(litLens, litTree);
        buildTree(distLens, distTree);
    }

    private void readTrailer() throws IOException {
        state = 3;
        if (type != 1) {
            return;
        }
        alignToByte();
        // Each 32-bit trailer field is little-endian and read low half first.
        int crcRead = getBits(16) | (getBits(16) << 16);
        int sizeRead = getBits(16) | (getBits(16) << 16);
        if (checkCrc && (crcRead != crc || sizeRead != size)) {
            throw new IOException("crc");
        }
    }

    private void put(byte v) {
        window[wpos] = v;
        // Masking with 0x7fff wraps the write position inside the 32768-byte window.
        wpos = (wpos + 1) & 0x7fff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len && state != 3) {
            if (copyLen > 0) {
                // Copies one byte per pass from copyDist back. Because each byte is written before
                // the next one is read, overlapping copies repeat data. For example, distance 1
                // and length 4 after "a" give "aaaa".
                byte v = window[(wpos - copyDist) & 0x7fff];
                put(v);
                b[off + n++] = v;
                copyLen--;
            } else if (state == 0) {
                // After the last block only the trailer is left, so no further block header is
                // read.
                if (lastBlock) {
                    break;
                }
                lastBlock = getBits(1) == 1;
                int blockType = getBits(2);
                if (blockType == 0) {
                    alignToByte();
                    storedLeft = getBits(16);
                    // The complement of the stored length is read but not compared.
                    getBits(16);
                    state = 1;
                } else if (blockType == 1) {
                    int[] lencode = new int[288];
                    byte[] lenlen = new byte[288];
                    int[] distcode = new int[30];
                    byte[] distlen = new byte[30];
                    // The fixed tables are rebuilt for each fixed block and written into the same
                    // trees that dynamic blocks use.
                    GzipUtil.buildFixedTables(lencode, lenlen, distcode, distlen);
                    GzipUtil.buildDecodeTree(lencode, lenlen, VALUES, litTree);
                    GzipUtil.buildDecodeTree(distcode, distlen, VALUES, distTree);
                    state = 2;
                } else if (blockType == 2) {
                    readDynamicTrees();
                    state = 2;
                } else {
                    throw new IOException("2");
                }
            } else if (state == 1) {
                if (storedLeft == 0) {
                    state = 0;
                } else {
                    byte v = (byte) getBits(8);
                    storedLeft--;
                    put(v);
                    b[off + n++] = v;
                }
            } else {
                int sym = symbol(litTree);
                if (sym < 256) {
                    put((byte) sym);
                    b[off + n++] = (byte) sym;
                } else if (sym == 256) {
                    state = 0;
                } else {
                    // Length symbols 257 and up select a pair in lengthBase: the count of extra
                    // bits first, then the base length. For example, symbol 257 uses slot 0.
                    // Distances use distBase the same way.
                    int lengthSlot = (sym - 257) << 1;
                    copyLen = GzipUtil.lengthBase[lengthSlot + 1] + getBits(GzipUtil.lengthBase[lengthSlot]);
                    int distSlot = symbol(distTree) << 1;
                    copyDist = GzipUtil.distBase[distSlot + 1] + getBits(GzipUtil.distBase[distSlot]);
                }
            }
        }
        if (n > 0) {
            // CRC and size cover exactly the bytes produced by this call.
            crc = GzipUtil.updateCrc32(crcTable, crc, b, off, n);
            size += n;
        }
        // The trailer is read in the same call that reaches the end of the last block, so state 3
        // ends every later read.
        if (state == 0 && lastBlock) {
            readTrailer();
        }
        // Returns -1 only when nothing was produced for a non-zero request. A zero-length request
        // returns 0.
        return (n == 0 && len > 0) ? -1 : n;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // The byte is masked so values 128..255 are not mistaken for end of stream.
        return (read(one, 0, 1) <= 0) ? -1 : one[0] & 0xff;
    }

    public void close() throws IOException {
        in.close();
    }
}
