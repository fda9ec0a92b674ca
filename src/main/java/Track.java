/**
 * A track of a list: tags[0] is the file URL (the list key), [1] the file name, [2] title,
 * [3] artist, [4] album, [5] genre, [6] lyric id, [7] picture id, [8] picture artist,
 * [9] tag origin ("USER" when edited in memory only).
 */
public final class Track {
   public String[] tags = new String[10];
   public boolean loaded;
   public int duration;
   public int bitrate;
   public int sampleRate = -1;
   public int channels;
   public Object attachment;

   /**
    * Compares tags[mode] ignoring case (1 file name, 2 title, 3 artist); a missing tag falls back
    * to the file name.
    */
   public static int compare(Track a, Track b, int mode) {
      return keyOf(a, mode).compareTo(keyOf(b, mode));
   }

   private static String keyOf(Track track, int mode) {
      String key = null;
      // Mode 0 and modes outside the ten tag slots sort by the file name, tags[1].
      if (mode > 0 && mode < track.tags.length) {
         key = track.tags[mode];
      }
      if (key == null || key.length() == 0) {
         key = track.tags[1];
      }
      // A track without a file name sorts as "", so compare never meets a null key.
      return key == null ? "" : key.toLowerCase();
   }
}
