import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the tags (ID3v2, ID3v1, WMA/ASF) and the audio header of a file into a Track, and writes
 * edited tags back with progress.
 */
public final class TagReader {
   public static String[] genres = new String[] { "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk",
         "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock",
         "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
         "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid",
         "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space",
         "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
         "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult",
         "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
         "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka",
         "Retro", "Musical", "Rock & Roll", "Hard Rock" };
   public static String[] bitrateLabels = new String[] { "-", "32kbps", "40kbps", "48kbps", "56kbps", "64kbps",
         "80kbps", "96kbps", "112kbps", "128kbps", "160kbps", "192kbps", "224kbps", "256kbps", "320kbps", "-" };
   private static final int[] KBPS = new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
   private static final int[] KBPS2 = new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
   private static final int[] RATES = new int[] { 44100, 48000, 32000 };
   private static final String[] FRAMES = new String[] { "TIT2", "TPE1", "TALB", "TCON" };
   private static final String[] FRAMES22 = new String[] { "TT2", "TP1", "TAL", "TCO" };
   private static final String[] WM_NAMES = new String[] { "WM/AlbumTitle", "WM/Genre" };
   private static int progress;
   /** The picture embedded in the tags (ID3v2 APIC, or PIC in v2.2) of the last read that was not quick, or null. */
   public static byte[] picture;

   /**
    * Fills tags[2..5], the audio info and loaded; a read that is not quick also takes the tags'
    * picture. The flags argument is accepted for the callers.
    */
   public static void readTags(Track t, int flags, boolean quick) {
      if (!quick) {
         picture = null;
      }
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         fc = (FileConnection)Connector.open(t.tags[0], Connector.READ);
         long size = fc.fileSize();
         in = fc.openDataInputStream();
         if (t.tags[1] != null && t.tags[1].toLowerCase().endsWith(".wma")) {
            readAsf(t, in);
         } else {
            long tagSize = readId3v2(t, in, quick);
            if (tagSize == 0) {
               in.close();
               in = fc.openDataInputStream();
            }
            // Only an MP3 is read for MPEG frames: in other audio (a WAV's samples) the search finds false ones.
            // A name with no extension (an online song's temp file) is an MP3, as AppCore.openFile plays it.
            if (t.tags[1] == null || t.tags[1].toLowerCase().endsWith(".mp3") || t.tags[1].indexOf('.') < 0) {
               readMpegHeader(t, in, size - tagSize);
            }
            if (t.tags[2] == null || t.tags[3] == null || t.tags[4] == null || t.tags[5] == null) {
               in.close();
               in = fc.openDataInputStream();
               readId3v1(t, in, size);
            }
         }
         t.loaded = true;
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + t.tags[0], false);
      } finally {
         FileUtil.close(in, null, fc);
      }
   }

   /**
    * Reads the ID3v2 text frames at the start of the stream; returns the bytes the tag takes.
    */
   private static long readId3v2(Track t, DataInputStream in, boolean quick) throws Exception {
      byte[] h = new byte[10];
      in.readFully(h);
      if (h[0] != 'I' || h[1] != 'D' || h[2] != '3') {
         return 0;
      }
      int version = h[3];
      int size = synchsafe(h, 6);
      int pos = 0;
      int headLen = version == 2 ? 6 : 10;
      if ((h[5] & 0x40) != 0 && version == 3) {
         pos = 4 + in.readInt();
         skip(in, pos - 4);
      }
      String[] names = version == 2 ? FRAMES22 : FRAMES;
      while (pos + headLen <= size) {
         byte[] fh = new byte[headLen];
         in.readFully(fh);
         pos += headLen;
         if (fh[0] == 0) {
            break;
         }
         String id = new String(fh, 0, version == 2 ? 3 : 4);
         int len = version == 2 ? (fh[3] & 255) << 16 | (fh[4] & 255) << 8 | fh[5] & 255
               : version == 4 ? synchsafe(fh, 4) : (fh[4] & 255) << 24 | (fh[5] & 255) << 16 | (fh[6] & 255) << 8 | fh[7] & 255;
         if (len < 0 || pos + len > size) {
            break;
         }
         int k = names.length - 1;
         while (k >= 0 && !names[k].equals(id)) {
            --k;
         }
         if (k >= 0 && len > 1) {
            byte[] data = new byte[len];
            in.readFully(data);
            String text = decode(data[0], data, 1, len - 1);
            if (text.length() > 0 && t.tags[2 + k] == null) {
               t.tags[2 + k] = k == 3 ? genreOf(text) : text;
            }
         } else if (!quick && picture == null && id.equals(version == 2 ? "PIC" : "APIC") && len > 1) {
            // Text encoding, MIME type (v2.2: a three-letter format), picture type, description, then the image.
            byte[] data = new byte[len];
            in.readFully(data);
            int o = version == 2 ? 4 : 1;
            while (version != 2 && o < len && data[o++] != 0) {
            }
            int step = data[0] == 1 || data[0] == 2 ? 2 : 1;
            for (++o; o + step <= len && (data[o] != 0 || data[o + step - 1] != 0); o += step) {
            }
            o += step;
            if (o < len) {
               picture = new byte[len - o];
               System.arraycopy(data, o, picture, 0, len - o);
            }
         } else {
            skip(in, len);
         }
         pos += len;
      }
      skip(in, size - pos);
      return size + 10;
   }

   private static void readId3v1(Track t, DataInputStream in, long size) throws Exception {
      if (size < 128) {
         return;
      }
      skip(in, size - 128);
      byte[] b = new byte[128];
      in.readFully(b);
      if (b[0] != 'T' || b[1] != 'A' || b[2] != 'G') {
         return;
      }
      for (int k = 0; k < 3; ++k) {
         if (t.tags[2 + k] == null) {
            String s = decode(0, b, 3 + k * 30, 30);
            t.tags[2 + k] = s.length() > 0 ? s : null;
         }
      }
      if (t.tags[5] == null && (b[127] & 255) < genres.length) {
         t.tags[5] = "(" + (b[127] & 255) + ")" + genres[b[127] & 255];
      }
   }

   /**
    * Finds the first MPEG audio frame and takes the bitrate index, sample rate, channels and the
    * duration (from a Xing/Info frame count, else from the bitrate).
    */
   private static void readMpegHeader(Track t, DataInputStream in, long audioSize) throws Exception {
      int b0 = 0;
      for (int n = 0; n < 65536; ++n) {
         int b1 = in.read();
         if (b1 < 0) {
            return;
         }
         if (b0 == 0xFF && (b1 & 0xE0) == 0xE0 && (b1 & 6) != 0) {
            byte[] f = new byte[64];
            f[0] = (byte)b0;
            f[1] = (byte)b1;
            in.readFully(f, 2, 62);
            int rateIndex = (f[2] >> 2) & 3;
            int bitIndex = (f[2] >> 4) & 15;
            if (rateIndex == 3 || bitIndex == 15) {
               b0 = b1;
               continue;
            }
            boolean mpeg1 = (b1 & 0x18) == 0x18;
            t.sampleRate = RATES[rateIndex] >> (mpeg1 ? 0 : (b1 & 0x18) == 0x10 ? 1 : 2);
            t.channels = (f[3] & 0xC0) == 0xC0 ? 1 : 2;
            int kbps = mpeg1 ? KBPS[bitIndex] : KBPS2[bitIndex];
            t.bitrate = mpeg1 ? bitIndex : nearest(kbps);
            int x = mpeg1 ? (t.channels == 1 ? 21 : 36) : (t.channels == 1 ? 13 : 21);
            if ((f[x] == 'X' && f[x + 1] == 'i' || f[x] == 'I' && f[x + 1] == 'n') && (f[x + 7] & 1) != 0) {
               long frames = (f[x + 8] & 255L) << 24 | (f[x + 9] & 255) << 16 | (f[x + 10] & 255) << 8 | f[x + 11] & 255;
               t.duration = (int)(frames * (mpeg1 ? 1152 : 576) / t.sampleRate);
            } else if (kbps > 0) {
               t.duration = (int)(audioSize * 8 / kbps / 1000);
            }
            return;
         }
         b0 = b1;
      }
   }

   /**
    * Reads the ASF header objects: content description, extended content, file and stream
    * properties.
    */
   private static void readAsf(Track t, DataInputStream in) throws Exception {
      byte[] h = new byte[30];
      in.readFully(h);
      if (le32(h, 0) != 0x75B22630) {
         return;
      }
      byte[] header = new byte[(int)le64(h, 16) - 30];
      in.readFully(header);
      for (int pos = 0; pos + 24 <= header.length;) {
         int id = le32(header, pos);
         int len = (int)le64(header, pos + 16);
         int d = pos + 24;
         if (len < 24) {
            break;
         }
         if (id == 0x75B22633) {
            int o = d + 10;
            for (int k = 0; k < 2; ++k) {
               String s = utf16le(header, o, le16(header, d + 2 * k));
               if (s.length() > 0) {
                  t.tags[2 + k] = s;
               }
               o += le16(header, d + 2 * k);
            }
         } else if (id == 0xD2D0A440) {
            int o = d + 2;
            for (int n = le16(header, d); n > 0; --n) {
               String name = utf16le(header, o + 2, le16(header, o));
               o += 2 + le16(header, o);
               int type = le16(header, o);
               int vlen = le16(header, o + 2);
               if (type == 0 && name.equals(WM_NAMES[0])) {
                  t.tags[4] = utf16le(header, o + 4, vlen);
               } else if (type == 0 && name.equals(WM_NAMES[1])) {
                  t.tags[5] = genreOf(utf16le(header, o + 4, vlen));
               }
               o += 4 + vlen;
            }
         } else if (id == 0x8CABDCA1) {
            t.duration = (int)((le64(header, d + 40) / 10000 - le64(header, d + 56)) / 1000);
         } else if (id == 0xB7DC0791 && le32(header, d) == 0xF8699E40) {
            t.channels = le16(header, d + 56);
            t.sampleRate = le32(header, d + 58);
            t.bitrate = nearest(le32(header, d + 62) * 8 / 1000);
         }
         pos += len;
      }
   }

   /**
    * Writes title, artist, album and genre (tags[2..5]) into the ID3v2 tag of an .mp3/.aac file;
    * other ID3v2.3 frames are kept. A file's ID3v1 block gets the same fields (readTags fills
    * missing ones from it).
    */
   public static boolean writeTags(Track t) {
      progress = 0;
      ByteArrayOutputStream frames = new ByteArrayOutputStream();
      long skip = 0;
      byte[] v1 = new byte[128];
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         fc = (FileConnection)Connector.open(t.tags[0], Connector.READ);
         in = fc.openDataInputStream();
         byte[] h = new byte[10];
         in.readFully(h);
         if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            int size = synchsafe(h, 6);
            skip = size + 10;
            byte[] body = new byte[size];
            in.readFully(body);
            for (int pos = 0; h[3] == 3 && (h[5] & 0x40) == 0 && pos + 10 <= size && body[pos] != 0;) {
               int len = (body[pos + 4] & 255) << 24 | (body[pos + 5] & 255) << 16 | (body[pos + 6] & 255) << 8 | body[pos + 7] & 255;
               if (len < 0 || pos + 10 + len > size) {
                  break;
               }
               String id = new String(body, pos, 4);
               int k = FRAMES.length - 1;
               while (k >= 0 && !FRAMES[k].equals(id)) {
                  --k;
               }
               if (k < 0) {
                  frames.write(body, pos, 10 + len);
               }
               pos += 10 + len;
            }
         }
         if (fc.fileSize() >= skip + 128) {
            in.close();
            in = fc.openDataInputStream();
            skip(in, fc.fileSize() - 128);
            in.readFully(v1);
         }
      } catch (Exception e) {
         return false;
      } finally {
         FileUtil.close(in, null, fc);
      }
      if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
         for (int k = 0; k < 3; ++k) {
            byte[] b = (t.tags[2 + k] == null ? "" : t.tags[2 + k]).getBytes();
            for (int i = 0; i < 30; ++i) {
               v1[3 + k * 30 + i] = i < b.length ? b[i] : 0;
            }
         }
         v1[127] = (byte)255;
         for (int g = 0; t.tags[5] != null && g < genres.length; ++g) {
            if (t.tags[5].equals(genres[g]) || t.tags[5].startsWith("(" + g + ")")) {
               v1[127] = (byte)g;
            }
         }
      } else {
         v1 = null;
      }
      ByteArrayOutputStream tag = new ByteArrayOutputStream();
      for (int k = 0; k < FRAMES.length; ++k) {
         String s = t.tags[2 + k];
         if (s != null && s.length() > 0) {
            tag.write(FRAMES[k].getBytes(), 0, 4);
            int len = 3 + s.length() * 2;
            writeBE32(tag, len);
            tag.write(0);
            tag.write(0);
            tag.write(1);
            tag.write(0xFF);
            tag.write(0xFE);
            writeUtf16le(tag, s, false);
         }
      }
      byte[] rest = frames.toByteArray();
      tag.write(rest, 0, rest.length);
      byte[] body = tag.toByteArray();
      byte[] head = new byte[] { 'I', 'D', '3', 3, 0, 0, (byte)(body.length >> 21 & 127),
            (byte)(body.length >> 14 & 127), (byte)(body.length >> 7 & 127), (byte)(body.length & 127) };
      tag = new ByteArrayOutputStream();
      tag.write(head, 0, 10);
      tag.write(body, 0, body.length);
      return rewrite(t.tags[0], tag.toByteArray(), skip, v1);
   }

   /**
    * Writes title and artist into the ASF content description and album and genre into the
    * extended content description of a .wma file.
    */
   public static boolean writeWmaTags(Track t) {
      progress = 0;
      byte[] header;
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         fc = (FileConnection)Connector.open(t.tags[0], Connector.READ);
         in = fc.openDataInputStream();
         byte[] h = new byte[30];
         in.readFully(h);
         if (le32(h, 0) != 0x75B22630) {
            return false;
         }
         header = new byte[(int)le64(h, 16)];
         System.arraycopy(h, 0, header, 0, 30);
         in.readFully(header, 30, header.length - 30);
      } catch (Exception e) {
         return false;
      } finally {
         FileUtil.close(in, null, fc);
      }
      ByteArrayOutputStream objects = new ByteArrayOutputStream();
      int count = le32(header, 24);
      byte[] oldDesc = null;
      ByteArrayOutputStream ext = new ByteArrayOutputStream();
      int extCount = 0;
      int fileProps = -1;
      for (int pos = 30, n = count; n > 0 && pos + 24 <= header.length; --n) {
         int id = le32(header, pos);
         int len = (int)le64(header, pos + 16);
         if (id == 0x75B22633) {
            oldDesc = new byte[len];
            System.arraycopy(header, pos, oldDesc, 0, len);
            --count;
         } else if (id == 0xD2D0A440) {
            int o = pos + 26;
            for (int k = le16(header, pos + 24); k > 0; --k) {
               int start = o;
               String name = utf16le(header, o + 2, le16(header, o));
               o += 2 + le16(header, o);
               o += 4 + le16(header, o + 2);
               if (!name.equals(WM_NAMES[0]) && !name.equals(WM_NAMES[1])) {
                  ext.write(header, start, o - start);
                  ++extCount;
               }
            }
            --count;
         } else {
            if (id == 0x8CABDCA1) {
               fileProps = objects.size();
            }
            objects.write(header, pos, len);
         }
         pos += len;
      }
      ByteArrayOutputStream desc = new ByteArrayOutputStream();
      String[] texts = new String[5];
      for (int k = 0, o = 34; k < 5; ++k) {
         texts[k] = k < 2 ? t.tags[2 + k] : oldDesc == null ? null : utf16le(oldDesc, o, le16(oldDesc, 24 + 2 * k));
         if (oldDesc != null) {
            o += le16(oldDesc, 24 + 2 * k);
         }
      }
      for (int k = 0; k < 5; ++k) {
         writeLE(desc, texts[k] == null ? 0 : texts[k].length() * 2 + 2, 2);
      }
      for (int k = 0; k < 5; ++k) {
         if (texts[k] != null) {
            writeUtf16le(desc, texts[k], true);
         }
      }
      for (int k = 0; k < 2; ++k) {
         String s = t.tags[4 + k];
         if (s != null && s.length() > 0) {
            writeLE(ext, WM_NAMES[k].length() * 2 + 2, 2);
            writeUtf16le(ext, WM_NAMES[k], true);
            writeLE(ext, 0, 2);
            writeLE(ext, s.length() * 2 + 2, 2);
            writeUtf16le(ext, s, true);
            ++extCount;
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] body = objects.toByteArray();
      byte[] d = desc.toByteArray();
      byte[] e = ext.toByteArray();
      int size = 30 + body.length + 24 + d.length + 24 + 2 + e.length;
      out.write(header, 0, 16);
      writeLE(out, size, 8);
      writeLE(out, count + 2, 4);
      out.write(header, 28, 2);
      out.write(body, 0, body.length);
      out.write(new byte[] { 0x33, 0x26, (byte)0xB2, 0x75, (byte)0x8E, 0x66, (byte)0xCF, 0x11, (byte)0xA6,
            (byte)0xD9, 0, (byte)0xAA, 0, 0x62, (byte)0xCE, 0x6C }, 0, 16);
      writeLE(out, 24 + d.length, 8);
      out.write(d, 0, d.length);
      out.write(new byte[] { 0x40, (byte)0xA4, (byte)0xD0, (byte)0xD2, 0x07, (byte)0xE3, (byte)0xD2, 0x11,
            (byte)0x97, (byte)0xF0, 0, (byte)0xA0, (byte)0xC9, 0x5E, (byte)0xA8, 0x50 }, 0, 16);
      writeLE(out, 24 + 2 + e.length, 8);
      writeLE(out, extCount, 2);
      out.write(e, 0, e.length);
      byte[] newHeader = out.toByteArray();
      if (fileProps >= 0) {
         long fileSize = le64(newHeader, 30 + fileProps + 40) + newHeader.length - header.length;
         for (int i = 0; i < 8; ++i) {
            newHeader[30 + fileProps + 40 + i] = (byte)(fileSize >> (8 * i));
         }
      }
      return rewrite(t.tags[0], newHeader, header.length, null);
   }

   public static int getProgress() {
      return progress;
   }

   /**
    * Writes head and the file's bytes from skip on to a temporary file beside it, then puts it in
    * the file's place. A tail, when given, takes the place of as many bytes at the file's end.
    */
   private static boolean rewrite(String url, byte[] head, long skip, byte[] tail) {
      String tmp = url + ".tmp";
      FileConnection src = null;
      FileConnection dst = null;
      InputStream in = null;
      OutputStream out = null;
      try {
         src = (FileConnection)Connector.open(url);
         long total = src.fileSize() - skip - (tail == null ? 0 : tail.length);
         dst = (FileConnection)Connector.open(tmp);
         if (dst.exists()) {
            dst.delete();
         }
         dst.create();
         out = dst.openOutputStream();
         out.write(head);
         in = src.openInputStream();
         skip(new DataInputStream(in), skip);
         byte[] buffer = new byte[8192];
         long done = 0;
         int n;
         while (done < total && (n = in.read(buffer, 0, (int)Math.min(buffer.length, total - done))) > 0) {
            out.write(buffer, 0, n);
            done += n;
            progress = total > 0 ? (int)(done * 100 / total) : 100;
         }
         if (tail != null) {
            out.write(tail);
         }
         in.close();
         in = null;
         out.close();
         out = null;
         src.delete();
         dst.rename(url.substring(url.lastIndexOf('/') + 1));
         progress = 100;
         return true;
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + url, false);
         return false;
      } finally {
         try {
            if (in != null) {
               in.close();
            }
            if (out != null) {
               out.close();
            }
            if (src != null) {
               src.close();
            }
            if (dst != null) {
               dst.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * "(n)" and "n" become "(n)Name" when n is a known genre number; other text is kept.
    */
   private static String genreOf(String text) {
      String s = text;
      if (s.startsWith("(") && s.indexOf(')') > 0) {
         s = s.substring(1, s.indexOf(')'));
      }
      try {
         int n = Integer.parseInt(s);
         if (n >= 0 && n < genres.length) {
            return "(" + n + ")" + genres[n];
         }
      } catch (Exception e) {
      }
      return text;
   }

   private static String decode(int encoding, byte[] b, int off, int len) throws Exception {
      int end = off + len;
      if (encoding == 1 || encoding == 2) {
         boolean little = false;
         if (encoding == 1 && len >= 2) {
            little = (b[off] & 255) == 0xFF;
            off += 2;
         }
         StringBuffer s = new StringBuffer();
         for (; off + 1 < end; off += 2) {
            char c = (char)(little ? (b[off + 1] & 255) << 8 | b[off] & 255 : (b[off] & 255) << 8 | b[off + 1] & 255);
            if (c == 0) {
               break;
            }
            s.append(c);
         }
         return s.toString().trim();
      }
      int n = off;
      while (n < end && b[n] != 0) {
         ++n;
      }
      return (encoding == 3 ? new String(b, off, n - off, "UTF-8") : new String(b, off, n - off)).trim();
   }

   private static String utf16le(byte[] b, int off, int len) {
      StringBuffer s = new StringBuffer();
      for (int i = off; i + 1 < off + len; i += 2) {
         char c = (char)((b[i + 1] & 255) << 8 | b[i] & 255);
         if (c == 0) {
            break;
         }
         s.append(c);
      }
      return s.toString();
   }

   private static void writeUtf16le(ByteArrayOutputStream out, String s, boolean terminate) {
      for (int i = 0; i < s.length(); ++i) {
         writeLE(out, s.charAt(i), 2);
      }
      if (terminate) {
         writeLE(out, 0, 2);
      }
   }

   private static void writeLE(ByteArrayOutputStream out, long v, int bytes) {
      for (int i = 0; i < bytes; ++i) {
         out.write((int)(v >> (8 * i)) & 255);
      }
   }

   private static void writeBE32(ByteArrayOutputStream out, int v) {
      out.write(v >>> 24);
      out.write(v >> 16 & 255);
      out.write(v >> 8 & 255);
      out.write(v & 255);
   }

   private static int nearest(int kbps) {
      int best = 0;
      for (int i = 1; i < 15; ++i) {
         if (Math.abs(KBPS[i] - kbps) < Math.abs(KBPS[best] - kbps)) {
            best = i;
         }
      }
      return best;
   }

   private static int synchsafe(byte[] b, int o) {
      return (b[o] & 127) << 21 | (b[o + 1] & 127) << 14 | (b[o + 2] & 127) << 7 | b[o + 3] & 127;
   }

   private static int le16(byte[] b, int o) {
      return (b[o] & 255) | (b[o + 1] & 255) << 8;
   }

   private static int le32(byte[] b, int o) {
      return le16(b, o) | le16(b, o + 2) << 16;
   }

   private static long le64(byte[] b, int o) {
      return (le32(b, o) & 0xFFFFFFFFL) | (long)le32(b, o + 4) << 32;
   }

   private static void skip(DataInputStream in, long n) throws Exception {
      while (n > 0) {
         long k = in.skip(n);
         if (k <= 0) {
            if (in.read() < 0) {
               return;
            }
            k = 1;
         }
         n -= k;
      }
   }
}
