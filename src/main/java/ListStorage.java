/*
 * Saves and loads the unfinished and finished download lists as two files in the data/ folder
 * under Settings.rootPath. Each file holds a fixed header int and a record count. Each task record
 * then holds url, size, title, file name without extension, status, downloaded bytes,
 * last-modified time, id, type and referrer. Strings pass through shiftEncode on write and
 * shiftDecode on read. A save does nothing until the matching load has run, so a list that was
 * never read is not overwritten. Loading sets that flag even when the file is missing or
 * unreadable.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ListStorage {
   /**
    * Both flags only go from false to true, each at the end of its load method.
    */
   private static boolean unfinishedLoaded = false;
   private static boolean finishedLoaded = false;

   private ListStorage() {
   }

   public static void saveUnfinishedList(boolean pauseFirst) {
      if (!unfinishedLoaded) {
         return;
      }

      FileConnection connection = null;
      DataOutputStream stream = null;
      // With pauseFirst set, DownloadQueue.pauseAll() runs before the list is read, so the saved
      // status and byte counts are those at the time of the pause.
      if (pauseFirst) {
         DownloadQueue.getInstance();
         DownloadQueue.pauseAll();
      }

      DownloadQueue.getInstance();
      Vector tasks = DownloadQueue.getDownloads();
      int size = tasks.size();

      try {
         // If the data directory cannot be made, nothing is written and only the finally block
         // runs.
         if (FileUtil.makeDirs(Settings.rootPath + "data/")) {
            connection = (FileConnection)Connector.open(Settings.rootPath + "data/" + "UnfinishedList.db");
            // The old file is deleted and then recreated, so a shorter list leaves no trailing
            // bytes from the previous one.
            if (connection.exists()) {
               connection.delete();
            }

            connection.create();
            stream = connection.openDataOutputStream();
            // The loaders check this header; a file that starts with any other value is ignored
            // when loading.
            stream.writeInt(16776959);
            // The loaders read exactly this many records, so the field order below must match
            // theirs field for field.
            stream.writeInt(size);

            for(int i = 0; i < size; ++i) {
               DownloadTask task = (DownloadTask)tasks.elementAt(i);
               stream.writeUTF(TextUtils.shiftEncode(task.getUrl()));
               stream.writeLong(task.getSize());
               stream.writeUTF(TextUtils.shiftEncode(task.getTitle()));
               // Only the part before the last '.' is stored, so "song.mp3" is saved as "song".
               stream.writeUTF(TextUtils.shiftEncode(task.getFileName().substring(0, task.getFileName().lastIndexOf('.'))));
               stream.writeByte(task.getStatus());
               stream.writeLong(task.getDownloaded());
               stream.writeLong(task.getLastModified());
               stream.writeUTF(TextUtils.shiftEncode(task.getId()));
               stream.writeByte(task.getType());
               stream.writeUTF(TextUtils.shiftEncode(task.getReferrer()));
            }

            if (stream != null) {
               stream.close();
               stream = null;
            }

            if (connection != null) {
               connection.close();
            }

            return;
         }
      } catch (Exception e) {
         try {
            if (stream != null) {
               stream.close();
            }

            if (connection != null) {
               connection.close();
            }
            return;
         } catch (Exception closeError) {
            return;
         }
      } finally {
         // Runs on each exit from the try, including its returns; the not-yet-loaded return at the
         // top skips it.
         DownloadListScreen.resetSyncFlag(false);
      }

   }

   /**
    * Same format and flow as saveUnfinishedList, but for completed tasks, with no pause step and
    * with its own sync flag cleared at the end.
    */
   public static void saveFinishedList() {
      if (!finishedLoaded) {
         return;
      } else {
         FileConnection connection = null;
         DataOutputStream stream = null;
         DownloadQueue.getInstance();
         Vector tasks = DownloadQueue.getCompleted();
         int size = tasks.size();

         try {
            if (FileUtil.makeDirs(Settings.rootPath + "data/")) {
               connection = (FileConnection)Connector.open(Settings.rootPath + "data/" + "FinishedList.db");
               if (connection.exists()) {
                  connection.delete();
               }

               connection.create();
               stream = connection.openDataOutputStream();
               stream.writeInt(16776959);
               stream.writeInt(size);

               for(int i = 0; i < size; ++i) {
                  DownloadTask task = (DownloadTask)tasks.elementAt(i);
                  stream.writeUTF(TextUtils.shiftEncode(task.getUrl()));
                  stream.writeLong(task.getSize());
                  stream.writeUTF(TextUtils.shiftEncode(task.getTitle()));
                  stream.writeUTF(TextUtils.shiftEncode(task.getFileName().substring(0, task.getFileName().lastIndexOf('.'))));
                  stream.writeByte(task.getStatus());
                  stream.writeLong(task.getDownloaded());
                  stream.writeLong(task.getLastModified());
                  stream.writeUTF(TextUtils.shiftEncode(task.getId()));
                  stream.writeByte(task.getType());
                  stream.writeUTF(TextUtils.shiftEncode(task.getReferrer()));
               }

               if (stream != null) {
                  stream.close();
                  stream = null;
               }

               if (connection != null) {
                  connection.close();
               }
            }

            return;
         } catch (Exception e) {
            try {
               if (stream != null) {
                  stream.close();
               }

               if (connection != null) {
                  connection.close();
               }

               return;
            } catch (Exception closeError) {
               return;
            }
         } finally {
            DownloadListScreen.resetDbSyncFlag(false);
         }
      }
   }

   /**
    * Reads UnfinishedList.db and passes the tasks to DownloadListScreen.setTasks as list 0. A
    * missing or empty file, or one with a wrong header, leaves that list untouched.
    */
   public static void loadUnfinishedList() {
      FileConnection connection = null;
      DataInputStream stream = null;

      try {
         connection = (FileConnection)Connector.open(Settings.rootPath + "data/" + "UnfinishedList.db");
         if (connection.exists() && connection.fileSize() > 0L) {
            stream = connection.openDataInputStream();
            if (stream.readInt() == 16776959) {
               int count = stream.readInt();
               // The capacity comes from the stored count, and records are read in exactly the
               // order saveUnfinishedList wrote them.
               Vector tasks = new Vector(count);

               for(int i = 0; i < count; ++i) {
                  DownloadTask task;
                  String url = TextUtils.shiftDecode(stream.readUTF());
                  long size = stream.readLong();
                  String title = TextUtils.shiftDecode(stream.readUTF());
                  String fileName = TextUtils.shiftDecode(stream.readUTF());
                  byte status = stream.readByte();
                  long downloaded = stream.readLong();
                  long lastModified = stream.readLong();
                  String id = TextUtils.shiftDecode(stream.readUTF());
                  byte type = stream.readByte();
                  String referrer = TextUtils.shiftDecode(stream.readUTF());
                  (task = new DownloadTask(url, title, fileName, id, type, referrer)).setStatus(status);
                  task.setSize(size);
                  task.setDownloaded(downloaded);
                  task.setLastModified(lastModified);
                  // Statuses 0 and 1 come back as -1, so a task saved with status 1 loads with
                  // status -1; every other status is kept.
                  if (status == 1 || status == 0) {
                     task.setStatus((byte)-1);
                  }

                  tasks.addElement(task);
               }

               // Reached only when every record has been read; a failed read partway through
               // throws to the catch, and no list is handed over.
               DownloadListScreen.setTasks(tasks, 0);
            }

            if (stream != null) {
               stream.close();
               stream = null;
            }

            if (connection != null) {
               connection.close();
            }
         }
      } catch (Exception e) {
         try {
            if (stream != null) {
               stream.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (Exception closeError) {
         }
      }

      // Set whatever the outcome, so later saves write the current queue even when loading failed.
      unfinishedLoaded = true;
   }

   /**
    * Reads FinishedList.db in the same way into list 1, keeping each status as stored.
    */
   public static void loadFinishedList() {
      FileConnection connection = null;
      DataInputStream stream = null;

      try {
         connection = (FileConnection)Connector.open(Settings.rootPath + "data/" + "FinishedList.db");
         if (connection.exists() && connection.fileSize() > 0L) {
            stream = connection.openDataInputStream();
            if (stream.readInt() == 16776959) {
               int count = stream.readInt();
               Vector tasks = new Vector(count);

               for(int i = 0; i < count; ++i) {
                  DownloadTask task;
                  String url = TextUtils.shiftDecode(stream.readUTF());
                  long size = stream.readLong();
                  String title = TextUtils.shiftDecode(stream.readUTF());
                  String fileName = TextUtils.shiftDecode(stream.readUTF());
                  byte status = stream.readByte();
                  long downloaded = stream.readLong();
                  long lastModified = stream.readLong();
                  String id = TextUtils.shiftDecode(stream.readUTF());
                  byte type = stream.readByte();
                  String referrer = TextUtils.shiftDecode(stream.readUTF());
                  (task = new DownloadTask(url, title, fileName, id, type, referrer)).setStatus(status);
                  task.setSize(size);
                  task.setDownloaded(downloaded);
                  task.setLastModified(lastModified);
                  tasks.addElement(task);
               }

               DownloadListScreen.setTasks(tasks, 1);
            }

            if (stream != null) {
               stream.close();
               stream = null;
            }

            if (connection != null) {
               connection.close();
            }
         }
      } catch (Exception e) {
         try {
            if (stream != null) {
               stream.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (Exception closeError) {
         }
      }

      finishedLoaded = true;
   }
}
