import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File helpers on FileConnection, and the list files: a ".db" list is stored in the style of
 * ListStorage (header, count, records in a fixed order), a ".m3u" list as text.
 */
public final class FileUtil {
   /**
    * First int of a ".db" list; a file that starts with anything else loads no tracks.
    */
   private static final int LIST_HEADER = 16776961;
   /**
    * Weak references let an unused list be collected; renameKey then drops its entry.
    */
   private static Vector lists = new Vector();

   public FileUtil() {
   }

   public static boolean exists(String url) {
      FileConnection fc = null;
      try {
         fc = (FileConnection)Connector.open(url, Connector.READ);
         return fc.exists();
      } catch (Exception e) {
         return false;
      } finally {
         close(fc);
      }
   }

   public static boolean isFile(String url) {
      FileConnection fc = null;
      try {
         fc = (FileConnection)Connector.open(url, Connector.READ);
         return fc.exists() && !fc.isDirectory();
      } catch (Exception e) {
         return false;
      } finally {
         close(fc);
      }
   }

   /**
    * Creates every missing folder of dirUrl ("file:///root/a/b/"); true when it exists afterwards.
    */
   public static boolean makeDirs(String dirUrl) {
      if (dirUrl == null) {
         return false;
      }
      int pos = dirUrl.indexOf('/', 8);
      while (pos > 0) {
         String dir = dirUrl.substring(0, pos + 1);
         FileConnection fc = null;
         try {
            fc = (FileConnection)Connector.open(dir);
            if (!fc.exists()) {
               fc.mkdir();
            }
         } catch (Exception e) {
         } finally {
            close(fc);
         }
         pos = dirUrl.indexOf('/', pos + 1);
      }
      return exists(dirUrl.endsWith("/") ? dirUrl : dirUrl + "/");
   }

   public static void makeParentDirs(String fileUrl) {
      makeDirs(fileUrl.substring(0, fileUrl.lastIndexOf('/') + 1));
   }

   /**
    * True when the folder (or its root, when the folder is not there yet) can be written.
    */
   public static boolean isAvailable(String dirUrl) {
      FileConnection fc = null;
      try {
         fc = (FileConnection)Connector.open(dirUrl, Connector.READ);
         if (!fc.exists()) {
            close(fc);
            fc = (FileConnection)Connector.open(dirUrl.substring(0, dirUrl.indexOf('/', 8) + 1), Connector.READ);
         }
         return fc.exists() && fc.canWrite();
      } catch (Exception e) {
         return false;
      } finally {
         close(fc);
      }
   }

   /**
    * Deletes a file, or a folder ("…/") with everything in it; registered lists drop the files.
    */
   public static void delete(String url) {
      FileConnection fc = null;
      try {
         fc = (FileConnection)Connector.open(url);
         if (fc.exists()) {
            if (fc.isDirectory()) {
               // Hidden entries are included. Sub-folder names end in '/', so url + name is their
               // URL, and the folder is empty before it is deleted.
               Enumeration files = fc.list("*", true);
               while (files.hasMoreElements()) {
                  delete(url + files.nextElement());
               }
            }
            fc.delete();
            // Runs only after the delete succeeded.
            renameKey(url, null);
         }
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + url, false);
      } finally {
         close(fc);
      }
   }

   public static void write(String url, String text, boolean append) {
      FileConnection fc = null;
      OutputStream out = null;
      try {
         fc = (FileConnection)Connector.open(url);
         if (!fc.exists()) {
            fc.create();
         } else if (!append) {
            // Without append, the old content is cut so a shorter text leaves no tail.
            fc.truncate(0L);
         }
         out = fc.openOutputStream(append ? fc.fileSize() : 0L);
         out.write(text.getBytes("UTF-8"));
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + url, false);
      } finally {
         close(null, out, fc);
      }
   }

   /**
    * Copies src (a file or "resource:///" URL) to the file dst; an existing dst is kept unless
    * overwrite is set.
    */
   public final void copy(String src, String dst, boolean overwrite) {
      InputStream in = null;
      OutputStream out = null;
      FileConnection fc = null;
      try {
         if (!overwrite && exists(dst)) {
            return;
         }
         in = SkinLoader.openResource(src);
         if (in == null) {
            return;
         }
         makeParentDirs(dst);
         fc = (FileConnection)Connector.open(dst);
         if (fc.exists()) {
            fc.truncate(0L);
         } else {
            fc.create();
         }
         out = fc.openOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         // Copying ends on the first read that returns 0 or -1.
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + dst, false);
      } finally {
         close(in, out, fc);
      }
   }

   /**
    * Renames (or, across folders, moves) oldUrl to newUrl. [0] is oldUrl and [1] the path the file
    * has afterwards: newUrl on success, oldUrl when it failed.
    */
   public final String[] rename(String oldUrl, String newUrl) {
      String[] result = new String[] { oldUrl, oldUrl };
      int slash = newUrl.lastIndexOf('/') + 1;
      // In the same folder this is a plain rename. Otherwise the file is copied and deleted, and
      // only when nothing is at newUrl yet.
      if (oldUrl.substring(0, oldUrl.lastIndexOf('/') + 1).equals(newUrl.substring(0, slash))) {
         if (renameFile(oldUrl, newUrl.substring(slash))) {
            result[1] = newUrl;
         }
      } else if (!exists(newUrl)) {
         copy(oldUrl, newUrl, false);
         // The source is deleted only when the copy produced a file.
         if (isFile(newUrl)) {
            delete(oldUrl);
            result[1] = newUrl;
         }
      }
      // An identity test is enough here: result[1] holds newUrl itself only after success.
      if (result[1] == newUrl) {
         renameKey(oldUrl, newUrl);
      }
      return result;
   }

   /**
    * Renames a file or folder inside its folder. An existing name is refused, as a handset's
    * FileConnection.rename does (JSR-75); MicroEmulator's would replace that file.
    */
   public static boolean renameFile(String url, String newName) {
      FileConnection fc = null;
      try {
         if (exists(url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1) + newName)) {
            throw new java.io.IOException("exists: " + newName);
         }
         fc = (FileConnection)Connector.open(url);
         fc.rename(newName);
         return true;
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + url, false);
         return false;
      } finally {
         close(fc);
      }
   }

   /**
    * Moves the entry oldKey of every registered list to newKey; a null newKey removes it. A
    * folder key ("…/") does the same for every entry under it.
    */
   static void renameKey(String oldKey, String newKey) {
      // Goes backwards so that removing a collected entry skips none.
      for (int i = lists.size() - 1; i >= 0; --i) {
         ItemList2 list = (ItemList2)((WeakReference)lists.elementAt(i)).get();
         if (list == null) {
            lists.removeElementAt(i);
            continue;
         }
         // Matches are collected first, so the list isn't changed while it is being enumerated.
         Vector found = new Vector();
         if (oldKey.endsWith("/")) {
            for (Enumeration e = list.getElements(); e.hasMoreElements();) {
               Track track = (Track)e.nextElement();
               if (track.tags[0] != null && track.tags[0].startsWith(oldKey)) {
                  found.addElement(track);
               }
            }
         } else if (list.getByKey(oldKey) != null) {
            found.addElement(list.getByKey(oldKey));
         }
         for (int j = 0; j < found.size(); ++j) {
            Track track = (Track)found.elementAt(j);
            if (newKey == null) {
               list.removeItem(track);
            } else {
               String key = newKey + track.tags[0].substring(oldKey.length());
               list.renameKey(track.tags[0], key);
               track.tags[0] = key;
               track.tags[1] = key.substring(key.lastIndexOf('/') + 1);
            }
            list.setDirty(true);
         }
      }
   }

   /**
    * Loads the list file named by the list (".db" or ".m3u") into it and remembers the list, so
    * renames and deletes reach it. Other names, or a missing file, leave it empty.
    */
   public static void registerList(ItemList2 list) {
      // The list is registered even when its file can't be read, so later renames and deletes
      // still reach it.
      lists.addElement(new WeakReference(list));
      String name = list.getName();
      FileConnection fc = null;
      DataInputStream in = null;
      try {
         if (name != null && name.startsWith("file:")) {
            fc = (FileConnection)Connector.open(name, Connector.READ);
            if (fc.exists() && fc.fileSize() > 0L) {
               in = fc.openDataInputStream();
               if (name.toLowerCase().endsWith(".m3u")) {
                  readM3u(list, in, name.substring(0, name.lastIndexOf('/') + 1));
               } else if (in.readInt() == LIST_HEADER) {
                  // Each record holds every tag, then duration, bitrate, sample rate, channels and
                  // loaded, in the order saveList writes them.
                  for (int n = in.readInt(); n > 0; --n) {
                     Track track = new Track();
                     for (int i = 0; i < track.tags.length; ++i) {
                        String s = TextUtils.shiftDecode(in.readUTF());
                        // A null tag is written as "" and comes back as null.
                        track.tags[i] = s.length() == 0 ? null : s;
                     }
                     track.duration = in.readInt();
                     track.bitrate = in.readInt();
                     track.sampleRate = in.readInt();
                     track.channels = in.readInt();
                     track.loaded = in.readBoolean();
                     list.add(track);
                  }
               }
            }
         }
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + name, false);
      } finally {
         close(in, null, fc);
      }
      list.rebuildIndex();
      // The state just loaded counts as saved.
      list.setDirty(false);
   }

   /**
    * Writes the list to the file it is named after. Names that are not files are skipped.
    */
   public static void saveList(ItemList2 list) {
      String name = list.getName();
      if (name == null || !name.startsWith("file:")) {
         return;
      }
      FileConnection fc = null;
      DataOutputStream out = null;
      try {
         makeParentDirs(name);
         fc = (FileConnection)Connector.open(name);
         // The old file is removed so no tail of a longer earlier list is left.
         if (fc.exists()) {
            fc.delete();
         }
         fc.create();
         out = fc.openDataOutputStream();
         if (name.toLowerCase().endsWith(".m3u")) {
            StringBuffer text = new StringBuffer("#EXTM3U\r\n");
            for (Enumeration e = list.getElements(); e.hasMoreElements();) {
               Track track = (Track)e.nextElement();
               // The line is "#EXTINF:duration,artist - title". The artist part appears only when
               // tags[3] is set, and the file name stands in when there is no title.
               text.append("#EXTINF:").append(track.duration).append(',');
               if (track.tags[3] != null) {
                  text.append(track.tags[3]).append(" - ");
               }
               text.append(track.tags[2] != null ? track.tags[2] : track.tags[1]).append("\r\n");
               text.append(track.tags[0]).append("\r\n");
            }
            out.write(text.toString().getBytes("UTF-8"));
         } else {
            out.writeInt(LIST_HEADER);
            out.writeInt(list.size());
            for (Enumeration e = list.getElements(); e.hasMoreElements();) {
               Track track = (Track)e.nextElement();
               for (int i = 0; i < track.tags.length; ++i) {
                  out.writeUTF(TextUtils.shiftEncode(track.tags[i] == null ? "" : track.tags[i]));
               }
               out.writeInt(track.duration);
               out.writeInt(track.bitrate);
               out.writeInt(track.sampleRate);
               out.writeInt(track.channels);
               out.writeBoolean(track.loaded);
            }
         }
         // Reached only when every write succeeded; a failed save leaves the dirty flag as it was.
         list.setDirty(false);
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + name, false);
      } finally {
         close(null, out, fc);
      }
   }

   /**
    * Saves every registered list that was changed (a favourite list moved or sorted in the list
    * view is saved here, at exit).
    */
   public static void saveDirtyLists() {
      // Goes backwards as renameKey does; lists that were collected are skipped.
      for (int i = lists.size() - 1; i >= 0; --i) {
         ItemList2 list = (ItemList2)((WeakReference)lists.elementAt(i)).get();
         if (list != null && list.isDirty()) {
            saveList(list);
         }
      }
   }

   /**
    * Opens a file chosen in the browser: a list file, or one audio file, becomes the playing
    * list and starts from its first entry.
    */
   public final boolean load(String url, ContainerScreen dialog) {
      ItemList2 list;
      String lower = url.toLowerCase();
      if (lower.endsWith(".m3u") || lower.endsWith(".db")) {
         list = new ItemList2(url);
      } else {
         int dot = lower.lastIndexOf('.');
         // The extension plus '|' must occur in Settings.audioExts after its first character, so
         // ".mp3" is looked up as ".mp3|".
         if (dot < 0 || Settings.audioExts.indexOf(lower.substring(dot) + '|') <= 0 || !isFile(url)) {
            return false;
         }
         list = new ItemList2();
         // A single file plays from a list named Default.db in the data folder.
         list.setName(Settings.rootPath + "data/" + "Default.db");
         list.add(trackOf(url));
      }
      if (list.size() == 0) {
         return false;
      }
      list.setSelectedIndex(-1);
      AppCore.getInstance().setPlaylist(list);
      AppCore.getInstance().setPlayIndex(0);
      AppCore.getInstance().post(AppCore.POST_CODES[0]);
      return true;
   }

   private static void readM3u(ItemList2 list, InputStream in, String folder) throws Exception {
      LineReader reader = new LineReader(new BufferedInput(in));
      String info = null;
      for (String line; (line = reader.readLine()) != null;) {
         line = line.trim();
         // "#EXTINF:length,artist - title", as saveList writes it, is for the track on the next line.
         if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
            info = line;
         }
         // Blank lines and '#' lines are skipped; a captured #EXTINF line is kept for the next
         // file line.
         if (line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }
         line = line.replace('\\', '/');
         if (!line.startsWith("file:")) {
            if (line.charAt(0) == '/') {
               line = "file://" + line;
            } else if (line.indexOf(':') == 1) {
               line = "file:///" + line;
            } else {
               line = folder + line;
            }
         }
         Track track = trackOf(line);
         if (info != null) {
            // The whole seconds before any '.'; a length that can't be read is left out.
            String length = info.substring(8, info.indexOf(',')).trim();
            try {
               track.duration = Integer.parseInt(length.indexOf('.') < 0 ? length : length.substring(0, length.indexOf('.')));
            } catch (NumberFormatException e) {
            }
            // "A - B" gives artist "A" and title "B"; text without " - " is all title.
            String text = info.substring(info.indexOf(',') + 1);
            int dash = text.indexOf(" - ");
            // saveList writes the file name where the track has no title.
            if (!text.equals(track.tags[1])) {
               track.tags[3] = dash < 0 ? null : text.substring(0, dash);
               track.tags[2] = text.substring(dash < 0 ? 0 : dash + 3);
            }
            info = null;
         }
         list.add(track);
      }
   }

   /**
    * Adds the audio files of a folder and its sub-folders (Settings.audioExts, less
    * Settings.excludedExts) to the list.
    */
   public final void addFolder(ItemList2 list, String folderUrl) {
      FileConnection fc = null;
      Enumeration files = null;
      try {
         fc = (FileConnection)Connector.open(folderUrl, Connector.READ);
         // Hidden files are left out; a folder that can't be listed adds nothing.
         files = fc.list();
      } catch (Exception e) {
         Logger.log(e.getMessage() + ":" + folderUrl, false);
      } finally {
         close(fc);
      }
      while (files != null && files.hasMoreElements()) {
         String name = (String)files.nextElement();
         int dot;
         if (name.endsWith("/")) {
            addFolder(list, folderUrl + name);
         } else if ((dot = name.lastIndexOf('.')) > 0) {
            String ext = (name.substring(dot) + '|').toLowerCase();
            if (Settings.audioExts.indexOf(ext) > 0 && Settings.excludedExts.indexOf(ext) < 0) {
               list.add(trackOf(folderUrl + name));
            }
         }
      }
   }

   /**
    * Sorts the library by file name.
    */
   public static void sortFileList(ItemList2 list) {
      list.setSortMode(1);
      list.sort();
      list.rebuildIndex();
   }

   /**
    * Deletes the track's file alone: the lists keep its entry, as PlaylistScreen.deleteTrackFiles
    * keeps the rows that show them.
    */
   public final void deleteTrackFile(Track track) {
      FileConnection fc = null;
      try {
         fc = (FileConnection)Connector.open(track.tags[0]);
         fc.delete();
      } catch (Exception e) {
         Logger.log(e.getMessage(), false);
      } finally {
         close(fc);
      }
   }

   /**
    * Deletes the lyric files LoadThread would find for the track: "artist-title", "title-artist",
    * "title" and the file name, in the lyric folder, rootPath + "lyric/" and the track's folder.
    */
   public final void deleteLyrics(Track track) {
      if (track == null || track.tags[0] == null) {
         return;
      }
      // A null lyric folder is skipped by the loop below.
      String[] folders = new String[] { Settings.lyricDir, Settings.rootPath + "lyric/",
            track.tags[0].substring(0, track.tags[0].lastIndexOf('/') + 1) };
      String title = track.tags[2] == null ? null : TextUtils.replaceNonText(track.tags[2]).trim();
      String artist = track.tags[3] == null ? null : TextUtils.replaceNonText(track.tags[3]).trim();
      String fileName = track.tags[1];
      if (fileName != null && fileName.lastIndexOf('.') > 0) {
         fileName = fileName.substring(0, fileName.lastIndexOf('.'));
      }
      Vector names = new Vector();
      if (title != null && title.length() > 0) {
         if (artist != null && artist.length() > 0) {
            names.addElement(artist + '-' + title);
            names.addElement(title + '-' + artist);
         }
         names.addElement(title);
      }
      names.addElement(fileName);
      for (int i = 0; i < folders.length; ++i) {
         for (int j = 0; folders[i] != null && j < names.size(); ++j) {
            String url = folders[i] + names.elementAt(j) + ".lrc";
            if (isFile(url)) {
               delete(url);
            }
         }
      }
   }

   /** A track of the file at url, named after the file. */
   static Track trackOf(String url) {
      Track track = new Track();
      track.tags[0] = url;
      track.tags[1] = url.substring(url.lastIndexOf('/') + 1);
      return track;
   }

   /** Closes what is open of a file's streams and connection; a failing close is ignored. */
   static void close(InputStream in, OutputStream out, FileConnection fc) {
      try {
         if (in != null) {
            in.close();
         }
      } catch (Exception e) {
      }
      try {
         if (out != null) {
            out.close();
         }
      } catch (Exception e) {
      }
      close(fc);
   }

   private static void close(FileConnection fc) {
      try {
         if (fc != null) {
            fc.close();
         }
      } catch (Exception e) {
      }
   }
}
