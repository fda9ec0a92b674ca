import java.io.IOException;
import java.io.Reader;

/**
 * A buffered reader which can read a character stream line by line.
 *
 */
public final class LineReader extends Reader {

    /** The buffer used to accumulate input characters. */
    private char[] buffer;

    /** The position in the buffer right after current position. */
    private int position = 0;

    /** The position, in the buffer, next to the last one containing input characters. */
    private int limit = 0;

    /** The source reader. */
    private Reader reader = null;

    /**
     * Constructor.
     * 
     * @param read The source reader to use
     */
    public LineReader(final Reader read) {
        super();
        reader = read;
        // Buffers up to 255 characters from the source reader at a time.
        buffer = new char[255];
        limit = 0;
    }

    /**
     * Close the stream and release the resources.
     */
    public final void close() {
        buffer = null;
        position = 0;
        // A limit of -1 makes readLine return at once, as position is above it.
        limit = -1;

        try {
            reader.close();
        } catch (final IOException e) {
            // The IOException is passed on unchanged although close declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * Read characters into a portion of an array.
     * 
     * @param cbuf The destination buffer
     * @param off The offset
     * @param len The length
     * @return Actual read characters
     */
    public final int read(final char[] cbuf, final int off, final int len) throws IOException {
        // Copies at most len characters and never past the end of cbuf.
        int length = cbuf.length - off;
        if (len < length) {
            length = len;
        }

        int copied = 0;
        int read = 0;

        do {
            int chunk = limit > position ? limit - position : 0;
            // Buffered characters are used first; the excess beyond length is put back by trimming
            // this chunk.
            read += chunk;
            if (read > length) {
                chunk -= read - length;
                read = length;
            }
            System.arraycopy(buffer, position, cbuf, off + copied, chunk);
            position += chunk;
            copied += chunk;

            if (read >= length) {
                return read;
            }

            // Refills the buffer only when more characters are still wanted.
            position = 0;
            limit = reader.read(buffer);

        } while (0 < limit);

        // Returns the number copied before the source ended, or -1 at end of stream.
        return read > 0 ? read : -1;
    }

    /**
     * Delegates to the source reader.
     */
    public final void mark(final int readAheadLimit) throws IOException {
        reader.mark(readAheadLimit);
    }

    /**
     * Resets the source reader and drops the buffered characters.
     */
    public final void reset() throws IOException {
        reader.reset();
        // Buffered characters are dropped, since the source reader has moved back past them.
        position = 0;
        limit = 0;
    }

    /**
     * Read a single character.
     */
    public final int read() throws IOException {
        if (position == limit) {
            position = 0;
            limit = reader.read(buffer);
        }

        if (position < limit)
            return buffer[position++];

        return -1;
    }

    /**
     * Delegates to the source reader.
     */
    public final boolean ready() throws IOException {
        return reader.ready();
    }

    /**
     * Skip characters, first within the buffer, otherwise in the source reader.
     */
    public final long skip(long n) throws IOException {
        // Skips inside the buffer when it holds more than n characters; otherwise drops the buffer
        // and skips the rest in the source.
        int available = limit - position;

        if (available > n) {
            position = (int) (position + n);
        } else {
            position = 0;
            limit = 0;
            n = reader.skip(n - available);
        }

        // When the source is used, only its skipped count is returned, without the buffered
        // characters dropped.
        return n;
    }

    public final boolean markSupported() {
        return reader.markSupported();
    }

    /**
     * Read the next line of text.
     * 
     * @return The line read
     */
    public final String readLine() {
        StringBuffer line = new StringBuffer();
        String result = null;
        // Set after a '\r', so a '\r\n' pair ends one line, and a lone '\r' ends the line before
        // the next character.
        boolean cr = false;

        while (position <= limit) {
            if (position == limit) {
                try {
                    limit = reader.read(buffer);
                } catch (final IOException e) {
                    throw sneakyThrow(e);
                }
                position = 0;

                // At end of stream, text read so far is returned; with nothing read the result is
                // null.
                if (limit <= 0) {
                    return line.length() > 0 ? line.toString() : result;
                }
            }

            if (buffer[position] != '\r' && buffer[position] != '\n') {
                if (cr)
                    return line.toString();

                line.append(buffer[position++]);

            } else {
                if (buffer[position] == '\r') {
                    position++;
                    cr = true;
                } else {
                    position++;
                    return line.toString();
                }
            }
        }

        return result;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked, so the checked exception leaves without being wrapped; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }

} // end class LineReader
