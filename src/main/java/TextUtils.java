import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class TextUtils {
    private static short[] charWidths = new short[0x101];
    private static Font2 metrics;

    private static final void updateCharWidths(Font2 font) {
        if (font != null && metrics == null || font.getFace() != metrics.getFace()
            || font.getStyle() != metrics.getStyle() || font.getSize() != metrics.getSize()) {
            int i = 0;
            while (i < 0x100) {
                charWidths[i] = (short) font.charWidth((char) i);
                i++;
            }

            charWidths[i] = (short) font.charWidth('\u6c49'); // Use this width for
            // chinese characters
            metrics = font;
        }
    }

    public static String shiftEncode(String text) {
        if ((text == null) || (text.trim().length() == 0)) {
            return text;
        }

        int index = text.length();

        String body = text.substring(0, index - 1);
        String lastChar = text.substring(index - 1);

        char[] chars = body.toCharArray();
        for (int i = 0; i < body.length(); i++) {
            chars[i] += 3;
        }

        String shifted = "";

        for (int i = 0; i < chars.length; i++) {
            shifted += chars[i];
        }

        return lastChar + shifted;

    }

    public static String shiftDecode(String text) {
        if ((text == null) || (text.trim().length() == 0)) {
            return text;
        }

        String body = text.substring(1, text.length());
        String firstChar = text.substring(0, 1);

        char[] chars = body.toCharArray();
        for (int i = 0; i < body.length(); i++) {
            chars[i] -= 3;
        }

        String shifted = "";

        for (int i = 0; i < chars.length; i++) {
            shifted += chars[i];
        }

        return shifted + firstChar;
    }

    public static String intsToString(int ints[]) {
        char[] value = new char[ints.length];
        for (int i = 0; i < ints.length; i++) {
            value[i] = (char) (~ints[i] - i);
        }

        return new String(value);
    }

    public static boolean decryptInPlace(byte[] messageBytes) {
        int messageLength = messageBytes.length;
        char token = (char) messageBytes[messageLength - 12];
        byte keyMask = messageBytes[messageLength - 11];
        int lenOfMessToRead = ((messageBytes[messageLength - 8] & 0xff) << 24)
            + ((messageBytes[messageLength - 7] & 0xff) << 16)
            + ((messageBytes[messageLength - 6] & 0xff) << 8)
            + (messageBytes[messageLength - 5] & 0xff);

        byte[] baseKey = new byte[4];
        for (int i = 0; i < 4; i++) {
            baseKey[i] = messageBytes[messageLength - 4 + i];
        }

        if (token != '!') {
            return false;
        } else {
            // Decrypt message
            byte[] decKey = new byte[4];

            decKey[0] = baseKey[keyMask & 3];
            decKey[1] = baseKey[(keyMask >> 2) & 3];
            decKey[2] = baseKey[(keyMask >> 4) & 3];
            decKey[3] = baseKey[(keyMask >> 6) & 3];

            int i = 0;
            while (i < lenOfMessToRead - 4) {
                messageBytes[i++] ^= decKey[0];
                messageBytes[i++] ^= decKey[1];
                messageBytes[i++] ^= decKey[2];
                messageBytes[i++] ^= decKey[3];
            }

            if (i < lenOfMessToRead) {
                messageBytes[i] ^= decKey[0];
            }

            i++;

            if (i < lenOfMessToRead) {
                messageBytes[i] ^= decKey[1];
            }

            i++;

            if (i < lenOfMessToRead) {
                messageBytes[i] ^= decKey[2];
            }

            i++;

            if (i < lenOfMessToRead) {
                messageBytes[i] ^= decKey[3];
            }

            for (i = messageBytes.length - 12; i < messageBytes.length; i++) {
                messageBytes[i] = 0;
            }

            return true;
        }
    }

    public static String teaEncryptHex(String firstWordHex, String secondWordHex, String keyHex,
        String messageId) {
        int[] v = new int[2];
        int[] w = new int[2];
        int[] k = new int[4];

        // Parse the data block and the key
        v[0] = (int) Long.parseLong(firstWordHex, 16);
        v[1] = (int) Long.parseLong(secondWordHex, 16);

        k[0] = (int) Long.parseLong(keyHex, 16);
        k[1] = k[0];
        k[2] = k[0];
        k[3] = k[0];

        int n = 16;

        /*
        * TEA decryption rounds begin.
        */
        int[] dest = w;
        int[] src = v;
        int[] key = k;

        int y = src[0];
        int z = src[1];
        int a = key[0];
        int b = key[1];
        int c = key[2];
        int d = key[3];

        int sum = 0xE3779B90; // Sum = delta << 4
        int delta = 0x9e3779b9; // A key schedule constant

        while (n-- > 0) {
            z -= ((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d);
            y -= ((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b);
            sum -= delta;
        }

        /*
         * TEA decryption rounds end.
        */
        dest[0] = y;
        dest[1] = z;

        String encryptedLoginStringPart1 = Integer.toHexString(w[0]);
        String encryptedLoginStringPart2 = Integer.toHexString(w[1]);

        String paddingZeroes;
        int zeroPadding = 8 - encryptedLoginStringPart1.length();
        int len = 1;
        for (int i = 0; i < zeroPadding; i++) {
            len = len * 10;
        }
        paddingZeroes = String.valueOf(len).substring(1);
        encryptedLoginStringPart1 = paddingZeroes + encryptedLoginStringPart1;

        zeroPadding = 8 - encryptedLoginStringPart2.length();
        len = 1;
        for (int i = 0; i < zeroPadding; i++) {
            len = len * 10;
        }
        paddingZeroes = String.valueOf(len).substring(1);
        encryptedLoginStringPart2 = paddingZeroes + encryptedLoginStringPart2;

        return encryptedLoginStringPart1 + encryptedLoginStringPart2
            + messageId;
    }

    public static String[] split(String s, String delimiter) {
        if (s == null) {
            return null;
        }

        Vector result = new Vector();

        String tail = s;

        int pos = 0;
        while ((pos = tail.indexOf(delimiter)) != -1) {

            result.addElement(tail.substring(0, pos));

            tail = tail.substring(pos + delimiter.length(), tail.length());

        }

        if (tail != null && !tail.equals("")) {
            result.addElement(tail);
        }

        String[] res = new String[result.size()];
        result.copyInto(res);

        return res;
    }

    public static final int measureWidth(String string, Font2 font) {
        updateCharWidths(font);

        int ret = 0;
        for (int i = 0, n = string.length(); i < n; i++) {
            char ch = string.charAt(i);
            if (ch < 0x100) {
                ret += charWidths[ch];
            } else {
                ret += charWidths[0x100]; // Width used for all other characters
            }
        }

        return ret;
    }

    public static String unquote(String text) {
        if (text != null) {
            text = text.trim();
            int start = text.indexOf('\'');
            if (start != -1) {
                int end = text.indexOf('\'', start + 1);
                if (end != -1) {
                    return text.substring(start + 1, end).trim();
                }
                return text.substring(start + 1).trim();
            }
            return text.trim();
        }
        return null;
    }

    /**
     * Breaks up the given text into a number of lines no wider than maxWidth.
     *
     * @param text The string to wrap
     * @return An array of <code>String</code>s. Each element in the array
     *         contains a single line of text.
     */

    public static final String[] wrapText(String text, Font2 font,
        int maxWidth) {

        if (text == null) {
            return new String[]{""};
        }

        updateCharWidths(font);

        int lineWidth = 0;
        int currWordWidth = 0;
        int currWordPos = -1;
        int pos = 0;
        char last = '\0';
        Vector lines = new Vector();
        while (text.length() > pos) {
            char previous = last;
            last = text.charAt(pos++);
            int n;

            if (last == '\r') {
                if (pos > 0) {
                    lines.addElement(text.substring(0, pos - 1));
                    text = text.substring(pos);
                    pos = 0;
                }
                lineWidth = 0;
                currWordPos = -1;
                continue;
            }

            if (last == '\n') {
                if (previous != '\r') {
                    if (pos > 0) {
                        lines.addElement(text.substring(0, pos - 1));
                        text = text.substring(pos);
                        pos = 0;
                    }
                    lineWidth = 0;
                    currWordPos = -1;
                }
                continue;
            }

            if (last < 0x100) {
                n = charWidths[last];
            } else {
                n = charWidths[charWidths.length - 1];
            }

            if (((last > '/') && (last < ':')) || // number
                ((last > '@') && (last < '[')) || // upper letter
                ((last > '`') && (last < '{'))) { // lower letter

                if (currWordPos < 0) {
                    currWordPos = pos - 1;
                    currWordWidth = lineWidth + n;
                }
            } else {
                currWordPos = -1;
                currWordWidth = 0;
            }

            lineWidth += n;

            if (lineWidth >= maxWidth) {
                if (currWordPos > 0 && currWordWidth > 0) {
                    lines.addElement(text.substring(0, currWordPos));
                    text = text.substring(currWordPos);
                    pos = 0;
                    lineWidth -= currWordWidth;
                    currWordWidth = 0;
                } else {
                    pos--;
                    lines.addElement(text.substring(0, pos));
                    text = text.substring(pos);
                    pos = 0;
                    lineWidth = 0;
                }

                currWordPos = -1;
                continue;
            }
            if (pos >= text.length())
                break;
        }

        lines.addElement(text);

        String[] res = new String[lines.size()];
        lines.copyInto(res);
        return res;

    }

    public static final String ellipsize(String string, Font2 font,
        int maxWidth) {
        if (font.stringWidth(string) < maxWidth) {
            return string;
        }

        char chars[] = string.toCharArray();
        StringBuffer result = new StringBuffer();
        int w = 0;
        for (int i = 0; i < chars.length; i++) {
            w += font.charWidth(chars[i]);
            result.append(chars[i]);
            if (w >= maxWidth) {
                result.append("...");
                break;
            }
        }

        return result.toString();
    }

    public static String formatMinutesSeconds(int val) {
        if (val < 0) {
            val = 0;
        }

        int mins = val / 60;

        int secondsPlus100 = (val % 60) + 100;

        String secs = String.valueOf(secondsPlus100).substring(1);

        String timeout = String.valueOf(mins) + ":" + secs;

        if (mins < 10) {
            timeout = '0' + timeout;
        }

        return timeout;

    }

    public static String formatCurrentTime(boolean twentyfourhours) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());

        return formatTime(cal, true);
    }

    private static String formatTime(Calendar cal, boolean twentyfourhours) {
        String timeStr = "";
        if (twentyfourhours) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            timeStr = (hour < 10 ? "0" : "") + hour
                + (min < 10 ? ":0" : ":") + min;

        } else {
            int hour = cal.get(Calendar.HOUR);
            int min = cal.get(Calendar.MINUTE);
            timeStr = (hour < 10 ? "0" : "") + hour
                + (min < 10 ? ":0" : ":") + min
                + ((cal.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
        }
        return timeStr;
    }

    public static String formatTimestamp(int val, boolean twentyfourhours) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(new Date(val));

        return formatTime(cal, true);

    }

    public static String formatDate(String separator, boolean includeDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());

        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        String dateStr = (month < 10 ? "0" : "") + month + separator
            + (date < 10 ? "0" : "") + date + separator + year;
        if (includeDay) {
            int day = cal.get(Calendar.DAY_OF_WEEK);
            dateStr += "(" + (day - 1) + ")";

        }
        return dateStr;
    }

    public static String urlEncode(String input) {
        if (input == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        char ch = '\u0000';
        for (int i = 0; i < input.length(); ++i) {
            switch (ch = input.charAt(i)) {
            case ' ':
                buf.append("+");
                break;
            default:
                if (ch < 128) {
                    buf.append(ch);
                } else if (ch > 127 && ch < 2048) {
                    buf.append('%');
                    buf.append(Integer.toHexString((ch >> 6 | 0xc0) + 256)
                        .substring(1));
                    buf.append('%');
                    buf.append(Integer.toHexString((ch & 0x3f | 0x80) + 256)
                        .substring(1));
                } else if (ch > 2047 && ch < 65536) {
                    buf.append('%');
                    buf.append(Integer.toHexString((ch >> 12 | 0xe0) + 256)
                        .substring(1));
                    buf.append('%');
                    buf.append(Integer.toHexString((ch >> 6 & 0x3f | 0x80) + 256)
                        .substring(1));
                    buf.append('%');
                    buf.append(Integer.toHexString((ch & 0x3f | 0x80) + 256)
                        .substring(1));
                }
                break;
            }
        }
        return buf.toString();
    }

    public static String encodeUrlComponent(String input) {
        if (input == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        char ch = '\u0000';
        for (int i = 0; i < input.length(); ++i) {
            switch (ch = input.charAt(i)) {
            case ' ':
            case '\0':
                buf.append("%20");
                break;
            case '+':
                buf.append("%2b");
                break;
            case '!':
                buf.append("%21");
                break;
            case '\'':
                buf.append("%27");
                break;
            case '#':
                buf.append("%23");
                break;
            case '~':
                buf.append("%7E");
                break;
            case ';':
                buf.append("%3B");
                break;
            case ':':
                buf.append("%3A");
                break;
            case '[':
                buf.append("%5b");
                break;
            case '?':
                buf.append("%3F");
                break;
            case ']':
                buf.append("%5d");
                break;
            case '=':
                buf.append("%3d");
                break;
            case '&':
                buf.append("%26");
                break;
            case '\\':
                buf.append("%5c");
                break;
            case '<':
                buf.append("%3c");
                break;
            case '>':
                buf.append("%3e");
                break;
            case '^':
                buf.append("%5e");
                break;
            case '}':
                buf.append("%7d");
                break;
            case '{':
                buf.append("%7b");
                break;
            case '%':
                buf.append("%25");
                break;
            case '/':
                buf.append("%2F");
                break;
            case '-':
                buf.append("%2D");
                break;
            case '.':
                buf.append("%2E");
                break;
            default:
                if (ch < 128) {
                    buf.append(ch);
                } else if (ch > 127 && ch < 2048) {
                    buf.append('%');
                    buf.append(Integer.toHexString((ch >> 6 | 0xc0) + 256)
                        .substring(1));
                    buf.append('%');
                    buf.append(Integer.toHexString((ch & 0x3f | 0x80) + 256)
                        .substring(1));
                } else if (ch > 2047 && ch < 65536) {
                    buf.append('%');
                    buf.append(Integer.toHexString((ch >> 12 | 0xe0) + 256)
                        .substring(1));
                    buf.append('%');
                    buf.append(Integer.toHexString((ch >> 6 & 0x3f | 0x80) + 256)
                        .substring(1));
                    buf.append('%');
                    buf.append(Integer.toHexString((ch & 0x3f | 0x80) + 256)
                        .substring(1));
                }
                break;
            }
        }
        return buf.toString();
    }

    public static String urlEncodeTruncated(String src, int maxLength) {
        String ret = null;
        if ((ret = urlEncode(src)) == null) {
            return null;
        }
        if (ret.length() > maxLength) {
            // An escape cut by the limit is dropped whole.
            int cut = ret.lastIndexOf('%', maxLength - 1);
            ret = ret.substring(0, cut >= 0 && cut > maxLength - 3 ? cut : maxLength);
        }
        return ret;
    }

    public static String emptyIfBlank(String str) {
        if (str == null || "".equals(str.trim())) {
            return "";
        }
        return str;
    }

    public static String removeLastDot(String fileName) {
        if (fileName == null || "".equals(fileName.trim())) {
            return "";
        }
        int i = fileName.lastIndexOf('.');
        String fileNameWithoutDot = fileName;
        if (i > 0) {
            fileNameWithoutDot = fileName.substring(0, i) + fileName.substring(i + 1);
        }

        return fileNameWithoutDot;
    }

    public static String replaceNonText(String msg) {
        char c;
        StringBuffer buf = new StringBuffer();
        int length = msg.length();
        for (int i = 0; i < length; i++) {
            if ((c = msg.charAt(i)) <= 0 || c >= 40869) {
                buf.append(' ');
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    public static void teaDecrypt(int dest[], int src[], long key[], int steps) {
        int y = src[0];
        int z = src[1];
        int sum = 0;
        long a = key[0];
        long b = key[1];
        long c = key[2];
        long d = key[3];
        int delta = 0x9e3779b9;
        int loops = steps;

        while (loops > 0) {
            sum += delta;
            y = (int) (y + (((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b)));
            z = (int) (z + (((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d)));
            loops--;
        }

        dest[0] = y;
        dest[1] = z;
    }

    public static void computeKey(String passstr, String emailstr, int random,
        long key[]) {
        key[0] = 0;

        for (int i = 0, n = passstr.length(); i < n; i++) {
            key[0] = key[0] + passstr.charAt(i) ^ i;
        }

        key[1] = key[0];

        for (int i = emailstr.length() - 1; i >= 0; i--) {
            key[1] = key[1] + emailstr.charAt(i) ^ i;
        }

        key[2] = random;
        key[3] = ~(key[0] + key[1] ^ key[2]);

    }

    public static String padToEight(String hexString, char s, int radix) {

        if (hexString == null) {
            return hexString;
        } else if (hexString.length() < 8) {

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < (8 - hexString.length()); i++) {
                buf.append('0');
            }
            buf.append(hexString);
            return buf.toString();
        } else {
            return hexString;
        }
    }
}
