/*
 * Reads audio metadata from files through FileConnection and rewrites it in place. For a .wma name
 * readTags parses the ASF header. Otherwise it reads ID3v2 from the start, then looks for an MPEG
 * frame header when the name is an MP3 or has no extension, then reads the trailing 128-byte ID3v1
 * block only while one of tags[2..5] is still empty. Each pass reopens the stream. writeTags and
 * writeWmaTags build the new tag or header in memory and hand it to rewrite, which copies the rest
 * of the file into a .tmp file and swaps it in. The static progress and picture fields are shared
 * by every call.
 */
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
   /**
    * Indexed by the ID3v1 genre byte and by the number in a "(n)" genre text.
    */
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
   /**
    * Indexed by Track.bitrate, which holds an index into KBPS and not a rate.
    */
   public static String[] bitrateLabels = new String[] { "-", "32kbps", "40kbps", "48kbps", "56kbps", "64kbps",
         "80kbps", "96kbps", "112kbps", "128kbps", "160kbps", "192kbps", "224kbps", "256kbps", "320kbps", "-" };
   /**
    * MPEG-1 Layer III kbps for each 4-bit header index. Index 0 (free) and index 15 (invalid) map
    * to 0.
    */
   private static final int[] KBPS = new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
   /**
    * The same table for MPEG-2 and MPEG-2.5 Layer III.
    */
   private static final int[] KBPS2 = new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
   /**
    * MPEG-1 sample rates by 2-bit index. readMpegHeader halves them for MPEG-2 and quarters them
    * for MPEG-2.5.
    */
   private static final int[] RATES = new int[] { 44100, 48000, 32000 };
   /**
    * The position in this array k matches tags[2 + k]: title, artist, album, genre.
    */
   private static final String[] FRAMES = new String[] { "TIT2", "TPE1", "TALB", "TCON" };
   /**
    * The ID3v2.2 three-letter IDs, in the same order as FRAMES.
    */
   private static final String[] FRAMES22 = new String[] { "TT2", "TP1", "TAL", "TCO" };
   /**
    * Extended-content names stored in tags[4] and tags[5].
    */
   private static final String[] WM_NAMES = new String[] { "WM/AlbumTitle", "WM/Genre" };
   /**
    * Percent done (0..100) of the write running in rewrite. getProgress exposes it.
    */
   private static int progress;
   /** The picture embedded in the tags (ID3v2 APIC, or PIC in v2.2) of the last read that was not quick, or null. */
   public static byte[] picture;

   /**
    * Fills tags[2..5], the audio info and loaded; a read that is not quick also takes the tags'
    * picture. The flags argument is accepted for the callers.
    */
   public static void readTags(Track track, int flags, boolean quick) {
      // A quick read keeps the previous picture rather than clearing it, and readId3v2 does not
      // look for a new one.
      if (!quick) {
         picture = null;
      }
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         fc = (FileConnection)Connector.open(track.tags[0], Connector.READ);
         long size = fc.fileSize();
         in = fc.openDataInputStream();
         if (track.tags[1] != null && track.tags[1].toLowerCase().endsWith(".wma")) {
            readAsf(track, in);
         } else {
            // When there is no ID3v2 tag, its 10 header bytes have already been consumed. The
            // stream is reopened so the frame search starts at byte 0.
            long tagSize = readId3v2(track, in, quick);
            if (tagSize == 0) {
               in.close();
               in = fc.openDataInputStream();
            }
            // Only an MP3 is read for MPEG frames: in other audio (a WAV's samples) the search finds false ones.
            // A name with no extension (an online song's temp file) is an MP3, as AppCore.openFile plays it.
            if (track.tags[1] == null || track.tags[1].toLowerCase().endsWith(".mp3") || track.tags[1].indexOf('.') < 0) {
               // audioSize leaves out the ID3v2 tag, so a duration worked out from the bitrate
               // counts only the audio.
               readMpegHeader(track, in, size - tagSize);
            }
            // ID3v1 only fills slots that are still empty, so ID3v2 and earlier values win.
            if (track.tags[2] == null || track.tags[3] == null || track.tags[4] == null || track.tags[5] == null) {
               in.close();
               in = fc.openDataInputStream();
               readId3v1(track, in, size);
            }
         }
         // loaded is set only when no exception occurred. Failures are logged and leave it as it
         // was.
         track.loaded = true;
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + track.tags[0], false);
      } finally {
         FileUtil.close(in, null, fc);
      }
   }

   /**
    * Reads the ID3v2 text frames at the start of the stream; returns the bytes the tag takes.
    */
   private static long readId3v2(Track track, DataInputStream in, boolean quick) throws Exception {
      byte[] head = new byte[10];
      in.readFully(head);
      if (head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
         return 0;
      }
      int version = head[3];
      // Four 7-bit bytes give the tag size, which does not count the 10-byte header.
      int size = synchsafe(head, 6);
      int pos = 0;
      // A v2.2 frame header is 3 ID bytes and 3 size bytes. Later versions use 4 ID bytes, 4 size
      // bytes and 2 flag bytes.
      int headLen = version == 2 ? 6 : 10;
      // Skips a v2.3 extended header: its size field counts the bytes after itself, so pos becomes
      // 4 plus that value.
      if ((head[5] & 0x40) != 0 && version == 3) {
         pos = 4 + in.readInt();
         skip(in, pos - 4);
      }
      String[] names = version == 2 ? FRAMES22 : FRAMES;
      while (pos + headLen <= size) {
         byte[] frameHead = new byte[headLen];
         in.readFully(frameHead);
         pos += headLen;
         // A zero byte where a frame ID should start marks padding, which ends the frames.
         if (frameHead[0] == 0) {
            break;
         }
         String id = new String(frameHead, 0, version == 2 ? 3 : 4);
         // The frame size is 24-bit in v2.2, synchsafe in v2.4 and a plain big-endian 32-bit value
         // in v2.3.
         int len = version == 2 ? (frameHead[3] & 255) << 16 | (frameHead[4] & 255) << 8 | frameHead[5] & 255
               : version == 4 ? synchsafe(frameHead, 4) : (frameHead[4] & 255) << 24 | (frameHead[5] & 255) << 16 | (frameHead[6] & 255) << 8 | frameHead[7] & 255;
         // A frame that would run past the tag stops the scan. The skip after the loop consumes
         // the rest of the tag.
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
            // The first data byte of a text frame is its encoding.
            String text = decode(data[0], data, 1, len - 1);
            // Only empty slots are filled, so the first frame of each kind wins. Genre goes
            // through genreOf, so "(17)" becomes "(17)Rock".
            if (text.length() > 0 && track.tags[2 + k] == null) {
               track.tags[2 + k] = k == 3 ? genreOf(text) : text;
            }
         } else if (!quick && picture == null && id.equals(version == 2 ? "PIC" : "APIC") && len > 1) {
            // Text encoding, MIME type (v2.2: a three-letter format), picture type, description, then the image.
            byte[] data = new byte[len];
            in.readFully(data);
            // v2.2 skips the encoding byte and the 3-letter format. Other versions skip the
            // encoding byte and then the zero-terminated MIME type.
            int dataPos = version == 2 ? 4 : 1;
            while (version != 2 && dataPos < len && data[dataPos++] != 0) {
            }
            // Encodings 1 and 2 are UTF-16, so the description ends with two zero bytes rather
            // than one.
            int step = data[0] == 1 || data[0] == 2 ? 2 : 1;
            // Skips the picture-type byte, then advances to the description's terminator. Example:
            // v2.3 data 0,"image/jpeg",0,3,0,... gives 12 after the MIME type, 13 after the type
            // byte, and the image starts at 14.
            for (++dataPos; dataPos + step <= len && (data[dataPos] != 0 || data[dataPos + step - 1] != 0); dataPos += step) {
            }
            dataPos += step;
            // Only non-empty image data is kept.
            if (dataPos < len) {
               picture = new byte[len - dataPos];
               System.arraycopy(data, dataPos, picture, 0, len - dataPos);
            }
         } else {
            skip(in, len);
         }
         pos += len;
      }
      skip(in, size - pos);
      // The returned length includes the 10-byte header, so the caller's audio size excludes the
      // whole tag.
      return size + 10;
   }

   private static void readId3v1(Track track, DataInputStream in, long size) throws Exception {
      // A file shorter than 128 bytes has no room for the block.
      if (size < 128) {
         return;
      }
      skip(in, size - 128);
      byte[] tag = new byte[128];
      in.readFully(tag);
      if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
         return;
      }
      // Title, artist and album are 30-byte fields at offsets 3, 33 and 63, decoded with the
      // default charset. An empty field stays null.
      for (int k = 0; k < 3; ++k) {
         if (track.tags[2 + k] == null) {
            String s = decode(0, tag, 3 + k * 30, 30);
            track.tags[2 + k] = s.length() > 0 ? s : null;
         }
      }
      // Genre byte 255, or any value past the list, leaves the genre unset. Otherwise it is
      // written as "(n)Name", the same form genreOf produces.
      if (track.tags[5] == null && (tag[127] & 255) < genres.length) {
         track.tags[5] = "(" + (tag[127] & 255) + ")" + genres[tag[127] & 255];
      }
   }

   /**
    * Finds the first MPEG audio frame and takes the bitrate index, sample rate, channels and the
    * duration (from a Xing/Info frame count, else from the bitrate).
    */
   private static void readMpegHeader(Track track, DataInputStream in, long audioSize) throws Exception {
      int prevByte = 0;
      // The search covers at most 64 KiB after the ID3v2 tag.
      for (int n = 0; n < 65536; ++n) {
         int nextByte = in.read();
         if (nextByte < 0) {
            return;
         }
         // A sync is 0xFF followed by a byte with its top three bits set and a non-zero layer
         // field.
         if (prevByte == 0xFF && (nextByte & 0xE0) == 0xE0 && (nextByte & 6) != 0) {
            byte[] frame = new byte[64];
            frame[0] = (byte)prevByte;
            frame[1] = (byte)nextByte;
            // Reads 64 bytes so the Xing/Info fields after the side info are in the buffer.
            in.readFully(frame, 2, 62);
            int rateIndex = (frame[2] >> 2) & 3;
            int bitIndex = (frame[2] >> 4) & 15;
            // Sample-rate index 3 and bitrate index 15 are reserved, so such a match is taken as a
            // false sync and the search goes on.
            if (rateIndex == 3 || bitIndex == 15) {
               prevByte = nextByte;
               continue;
            }
            boolean mpeg1 = (nextByte & 0x18) == 0x18;
            // Version bits 11 mean MPEG-1. Bits 10 (MPEG-2) halve the rate and any other value
            // quarters it, so index 0 gives 44100, 22050 or 11025.
            track.sampleRate = RATES[rateIndex] >> (mpeg1 ? 0 : (nextByte & 0x18) == 0x10 ? 1 : 2);
            track.channels = (frame[3] & 0xC0) == 0xC0 ? 1 : 2;
            int kbps = mpeg1 ? KBPS[bitIndex] : KBPS2[bitIndex];
            // An MPEG-2 rate is mapped to the closest MPEG-1 index so that bitrateLabels still
            // applies. A tie keeps the lower index, so 144 kbps gives index 9 (128kbps).
            track.bitrate = mpeg1 ? bitIndex : nearest(kbps);
            // The Xing/Info tag follows the 4-byte header and the side info: 17 or 32 bytes in
            // MPEG-1, 9 or 17 in MPEG-2, for mono or stereo.
            int infoPos = mpeg1 ? (track.channels == 1 ? 21 : 36) : (track.channels == 1 ? 13 : 21);
            // Bit 0 of the 32-bit flags after the 4-byte tag ID says that a frame count follows.
            if ((frame[infoPos] == 'X' && frame[infoPos + 1] == 'i' || frame[infoPos] == 'I' && frame[infoPos + 1] == 'n') && (frame[infoPos + 7] & 1) != 0) {
               long frames = (frame[infoPos + 8] & 255L) << 24 | (frame[infoPos + 9] & 255) << 16 | (frame[infoPos + 10] & 255) << 8 | frame[infoPos + 11] & 255;
               // Each frame holds 1152 samples (MPEG-1) or 576 samples: 10000 frames at 44100 Hz
               // give 10000*1152/44100 = 261 s.
               track.duration = (int)(frames * (mpeg1 ? 1152 : 576) / track.sampleRate);
            } else if (kbps > 0) {
               // Constant-bitrate estimate: 4000000 bytes at 128 kbps give 4000000*8/128/1000 =
               // 250 s.
               track.duration = (int)(audioSize * 8 / kbps / 1000);
            }
            return;
         }
         prevByte = nextByte;
      }
   }

   /**
    * Reads the ASF header objects: content description, extended content, file and stream
    * properties.
    */
   private static void readAsf(Track track, DataInputStream in) throws Exception {
      byte[] head = new byte[30];
      in.readFully(head);
      if (le32(head, 0) != 0x75B22630) {
         return;
      }
      // Bytes 16..23 give the header's total size. Its first 30 bytes (id, size, object count and
      // two reserved bytes) have already been read.
      byte[] header = new byte[(int)le64(head, 16) - 30];
      in.readFully(header);
      // Each child object starts with a 16-byte id and an 8-byte size that counts itself. A size
      // under 24 stops the loop, which could not advance otherwise.
      for (int pos = 0; pos + 24 <= header.length;) {
         int id = le32(header, pos);
         int len = (int)le64(header, pos + 16);
         int dataPos = pos + 24;
         if (len < 24) {
            break;
         }
         // Five 16-bit byte lengths are followed by the strings. Only the first two go into
         // tags[2] and tags[3], and empty ones are skipped.
         if (id == 0x75B22633) {
            int off = dataPos + 10;
            for (int k = 0; k < 2; ++k) {
               String s = utf16le(header, off, le16(header, dataPos + 2 * k));
               if (s.length() > 0) {
                  track.tags[2 + k] = s;
               }
               off += le16(header, dataPos + 2 * k);
            }
         } else if (id == 0xD2D0A440) {
            int off = dataPos + 2;
            // A 16-bit count comes first. Each entry then holds a name length, the name, a value
            // type, a value length and the value. Only string values (type 0) under the two WM
            // names are taken.
            for (int n = le16(header, dataPos); n > 0; --n) {
               String name = utf16le(header, off + 2, le16(header, off));
               off += 2 + le16(header, off);
               int type = le16(header, off);
               int vlen = le16(header, off + 2);
               if (type == 0 && name.equals(WM_NAMES[0])) {
                  track.tags[4] = utf16le(header, off + 4, vlen);
               } else if (type == 0 && name.equals(WM_NAMES[1])) {
                  track.tags[5] = genreOf(utf16le(header, off + 4, vlen));
               }
               off += 4 + vlen;
            }
         } else if (id == 0x8CABDCA1) {
            // Play time in 100 ns units is divided by 10000 to get ms, then the preroll at +56 (in
            // ms) is subtracted and the result is divided by 1000 to get seconds.
            track.duration = (int)((le64(header, dataPos + 40) / 10000 - le64(header, dataPos + 56)) / 1000);
         } else if (id == 0xB7DC0791 && le32(header, dataPos) == 0xF8699E40) {
            track.channels = le16(header, dataPos + 56);
            track.sampleRate = le32(header, dataPos + 58);
            // Average bytes per second become kbps and then a table index: 16000 B/s gives 128
            // kbps and index 9.
            track.bitrate = nearest(le32(header, dataPos + 62) * 8 / 1000);
         }
         pos += len;
      }
   }

   /**
    * Writes title, artist, album and genre (tags[2..5]) into the ID3v2 tag of an .mp3/.aac file;
    * other ID3v2.3 frames are kept. A file's ID3v1 block gets the same fields (readTags fills
    * missing ones from it).
    */
   public static boolean writeTags(Track track) {
      progress = 0;
      ByteArrayOutputStream frames = new ByteArrayOutputStream();
      long skip = 0;
      byte[] id3v1Tag = new byte[128];
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         fc = (FileConnection)Connector.open(track.tags[0], Connector.READ);
         in = fc.openDataInputStream();
         byte[] oldHead = new byte[10];
         in.readFully(oldHead);
         if (oldHead[0] == 'I' && oldHead[1] == 'D' && oldHead[2] == '3') {
            int size = synchsafe(oldHead, 6);
            skip = size + 10;
            byte[] body = new byte[size];
            in.readFully(body);
            // Only a v2.3 tag without an extended header is walked. Its frames outside FRAMES are
            // copied raw. Any other tag is replaced whole.
            for (int pos = 0; oldHead[3] == 3 && (oldHead[5] & 0x40) == 0 && pos + 10 <= size && body[pos] != 0;) {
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
         // The last 128 bytes are read only when they lie past the ID3v2 tag.
         if (fc.fileSize() >= skip + 128) {
            in.close();
            in = fc.openDataInputStream();
            skip(in, fc.fileSize() - 128);
            in.readFully(id3v1Tag);
         }
      } catch (Exception e) {
         // A read failure returns before anything is written, so the file is left as it was.
         return false;
      } finally {
         FileUtil.close(in, null, fc);
      }
      // An existing ID3v1 block is refreshed with up to 30 bytes per field, zero-padded, in the
      // default charset. Without one, id3v1Tag becomes null and rewrite adds nothing at the end.
      if (id3v1Tag[0] == 'T' && id3v1Tag[1] == 'A' && id3v1Tag[2] == 'G') {
         for (int k = 0; k < 3; ++k) {
            byte[] bytes = (track.tags[2 + k] == null ? "" : track.tags[2 + k]).getBytes();
            for (int i = 0; i < 30; ++i) {
               id3v1Tag[3 + k * 30 + i] = i < bytes.length ? bytes[i] : 0;
            }
         }
         // 255 stays unless the genre matches a name or starts with "(n)". When several match, the
         // last one wins.
         id3v1Tag[127] = (byte)255;
         for (int genre = 0; track.tags[5] != null && genre < genres.length; ++genre) {
            if (track.tags[5].equals(genres[genre]) || track.tags[5].startsWith("(" + genre + ")")) {
               id3v1Tag[127] = (byte)genre;
            }
         }
      } else {
         id3v1Tag = null;
      }
      ByteArrayOutputStream tag = new ByteArrayOutputStream();
      // Each frame is its ID, a 32-bit size, two zero flag bytes, encoding 1 and an FF FE BOM,
      // then the text in UTF-16LE with no terminator. "Rock" gives size 3+4*2 = 11.
      for (int k = 0; k < FRAMES.length; ++k) {
         String s = track.tags[2 + k];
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
      // A v2.3 header with no flags. The size takes 7 bits per byte, so a 200-byte body is written
      // as 0,0,1,72.
      byte[] head = new byte[] { 'I', 'D', '3', 3, 0, 0, (byte)(body.length >> 21 & 127),
            (byte)(body.length >> 14 & 127), (byte)(body.length >> 7 & 127), (byte)(body.length & 127) };
      tag = new ByteArrayOutputStream();
      tag.write(head, 0, 10);
      tag.write(body, 0, body.length);
      // skip is the old ID3v2 length, so the old tag is dropped and the new one takes its place.
      return rewrite(track.tags[0], tag.toByteArray(), skip, id3v1Tag);
   }

   /**
    * Writes title and artist into the ASF content description and album and genre into the
    * extended content description of a .wma file.
    */
   public static boolean writeWmaTags(Track track) {
      progress = 0;
      byte[] header;
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         fc = (FileConnection)Connector.open(track.tags[0], Connector.READ);
         in = fc.openDataInputStream();
         byte[] head = new byte[30];
         in.readFully(head);
         if (le32(head, 0) != 0x75B22630) {
            return false;
         }
         // The buffer holds the whole header including its first 30 bytes, so the offsets below
         // count from the file start.
         header = new byte[(int)le64(head, 16)];
         System.arraycopy(head, 0, header, 0, 30);
         in.readFully(header, 30, header.length - 30);
      } catch (Exception e) {
         return false;
      } finally {
         FileUtil.close(in, null, fc);
      }
      ByteArrayOutputStream objects = new ByteArrayOutputStream();
      // The object count drops for each content and extended description removed here. The +2 when
      // writing adds back the two rebuilt objects.
      int count = le32(header, 24);
      byte[] oldDesc = null;
      ByteArrayOutputStream ext = new ByteArrayOutputStream();
      int extCount = 0;
      int fileProps = -1;
      for (int pos = 30, n = count; n > 0 && pos + 24 <= header.length; --n) {
         int id = le32(header, pos);
         int len = (int)le64(header, pos + 16);
         // The old content description is kept so that its last three strings carry over.
         if (id == 0x75B22633) {
            oldDesc = new byte[len];
            System.arraycopy(header, pos, oldDesc, 0, len);
            --count;
         } else if (id == 0xD2D0A440) {
            // Entries other than album and genre are copied raw and counted. The two named entries
            // are dropped and rebuilt below.
            int off = pos + 26;
            for (int k = le16(header, pos + 24); k > 0; --k) {
               int start = off;
               String name = utf16le(header, off + 2, le16(header, off));
               off += 2 + le16(header, off);
               off += 4 + le16(header, off + 2);
               if (!name.equals(WM_NAMES[0]) && !name.equals(WM_NAMES[1])) {
                  ext.write(header, start, off - start);
                  ++extCount;
               }
            }
            --count;
         } else {
            if (id == 0x8CABDCA1) {
               // Records where the object with this id lands in the copied objects, so its 64-bit
               // field at +40 can be patched once the new header length is known.
               fileProps = objects.size();
            }
            objects.write(header, pos, len);
         }
         pos += len;
      }
      ByteArrayOutputStream desc = new ByteArrayOutputStream();
      String[] texts = new String[5];
      for (int k = 0, off = 34; k < 5; ++k) {
         // Title and artist come from the track. The other three strings come from the old object,
         // whose strings start at 34: 24 header bytes plus 10 length bytes.
         texts[k] = k < 2 ? track.tags[2 + k] : oldDesc == null ? null : utf16le(oldDesc, off, le16(oldDesc, 24 + 2 * k));
         if (oldDesc != null) {
            off += le16(oldDesc, 24 + 2 * k);
         }
      }
      for (int k = 0; k < 5; ++k) {
         // Lengths are in bytes and include a 2-byte terminator. A null text gets length 0 and no
         // bytes.
         writeLE(desc, texts[k] == null ? 0 : texts[k].length() * 2 + 2, 2);
      }
      for (int k = 0; k < 5; ++k) {
         if (texts[k] != null) {
            writeUtf16le(desc, texts[k], true);
         }
      }
      // New album and genre entries are appended after the kept ones as type-0 strings with
      // terminators.
      for (int k = 0; k < 2; ++k) {
         String s = track.tags[4 + k];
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
      byte[] descBytes = desc.toByteArray();
      byte[] extBytes = ext.toByteArray();
      // The size is the 30-byte header, the kept objects and both rebuilt objects with their
      // 24-byte headers, plus the 2-byte entry count.
      int size = 30 + body.length + 24 + descBytes.length + 24 + 2 + extBytes.length;
      out.write(header, 0, 16);
      writeLE(out, size, 8);
      writeLE(out, count + 2, 4);
      // The two reserved bytes are carried over from the old header.
      out.write(header, 28, 2);
      out.write(body, 0, body.length);
      // The first four bytes of this 16-byte id read little-endian equal the id the read loop
      // tests, and likewise for the one below.
      out.write(new byte[] { 0x33, 0x26, (byte)0xB2, 0x75, (byte)0x8E, 0x66, (byte)0xCF, 0x11, (byte)0xA6,
            (byte)0xD9, 0, (byte)0xAA, 0, 0x62, (byte)0xCE, 0x6C }, 0, 16);
      writeLE(out, 24 + descBytes.length, 8);
      out.write(descBytes, 0, descBytes.length);
      out.write(new byte[] { 0x40, (byte)0xA4, (byte)0xD0, (byte)0xD2, 0x07, (byte)0xE3, (byte)0xD2, 0x11,
            (byte)0x97, (byte)0xF0, 0, (byte)0xA0, (byte)0xC9, 0x5E, (byte)0xA8, 0x50 }, 0, 16);
      writeLE(out, 24 + 2 + extBytes.length, 8);
      writeLE(out, extCount, 2);
      out.write(extBytes, 0, extBytes.length);
      byte[] newHeader = out.toByteArray();
      if (fileProps >= 0) {
         // The 64-bit file size in that object changes by the header's change in length: a header
         // that grows by 20 bytes turns 1000000 into 1000020.
         long fileSize = le64(newHeader, 30 + fileProps + 40) + newHeader.length - header.length;
         for (int i = 0; i < 8; ++i) {
            newHeader[30 + fileProps + 40 + i] = (byte)(fileSize >> (8 * i));
         }
      }
      // header.length is the old header's size, so the old header is skipped and the new one
      // written in its place.
      return rewrite(track.tags[0], newHeader, header.length, null);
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
         // total is the number of bytes to copy between the replaced head and the replaced tail.
         long total = src.fileSize() - skip - (tail == null ? 0 : tail.length);
         dst = (FileConnection)Connector.open(tmp);
         // A temporary file left by an earlier run is deleted first.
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
         // The copy is bounded by total, so the bytes a tail replaces are not copied. Example:
         // 4096 of 8192 bytes done gives progress 50.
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
         // The original is deleted before the rename. rename takes only the file name, so the
         // temporary file keeps its folder.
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
      // "(13)" and "(13)Pop" both reduce to "13". Text without a number comes back unchanged.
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
      // Encoding 1 is UTF-16 with a BOM, where FF first means little-endian. Encoding 2 is
      // big-endian with no BOM. Decoding stops at the first zero character and trims.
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
      // Encoding 3 is UTF-8. Any other value uses the platform charset, and text ends at the first
      // zero byte.
      return (encoding == 3 ? new String(b, off, n - off, "UTF-8") : new String(b, off, n - off)).trim();
   }

   /**
    * len counts bytes, and reading stops at the first zero character.
    */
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

   /**
    * Returns the KBPS index 1..14 closest to kbps, and a tie keeps the lower index. A kbps of 0
    * returns 0.
    */
   private static int nearest(int kbps) {
      int best = 0;
      for (int i = 1; i < 15; ++i) {
         if (Math.abs(KBPS[i] - kbps) < Math.abs(KBPS[best] - kbps)) {
            best = i;
         }
      }
      return best;
   }

   /**
    * Four 7-bit groups: bytes 0,0,1,72 give 128+72 = 200.
    */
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
            // When skip makes no progress, one byte is read instead. End of stream ends the skip
            // quietly.
            if (in.read() < 0) {
               return;
            }
            k = 1;
         }
         n -= k;
      }
   }
}
