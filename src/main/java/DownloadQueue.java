/*
 * Keeps a shared queue of download tasks and a list of completed ones, both in static Vectors.
 * enqueue rejects null and any task equal to one already in either list, prepares the target file
 * on disk, choosing a numbered name when the file exists, then queues the task and starts its
 * controller. pauseAll and startNext walk the queue by each task's status byte, and
 * TransferController.isActive decides which status startNext looks for. The Vectors are made only
 * by the constructor or the two setters, so getInstance or setDownloads and setCompleted must run
 * before any other method.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadQueue
{
    private static DownloadQueue instance;
    /**
     * getDownloads hands out this live Vector, so callers that change it change the queue itself.
     */
    private static Vector downloads;
    private static Vector completed;

    private DownloadQueue() {
        DownloadQueue.downloads = new Vector();
        DownloadQueue.completed = new Vector();
    }

    public static DownloadQueue getInstance() {
        if (DownloadQueue.instance == null) {
            DownloadQueue.instance = new DownloadQueue();
        }
        return DownloadQueue.instance;
    }

    public static Vector getDownloads() {
        return DownloadQueue.downloads;
    }

    public static Vector getCompleted() {
        return DownloadQueue.completed;
    }



    /**
     * Returns false for null, for a task equal by equals to one in either list, and when
     * FileUtil.isAvailable rejects the task's folder.
     */
    public static boolean enqueue(final DownloadTask downloadTask) {
        if (downloadTask == null) {
            return false;
        }
        for (int i = 0, size = downloads.size(); i < size; ++i) {
            if (downloadTask.equals(downloads.elementAt(i))) {
                return false;
            }
        }
        for (int j = 0, completedCount = completed.size(); j < completedCount; ++j) {
            if (downloadTask.equals(completed.elementAt(j))) {
                return false;
            }
        }
        try {
        	// 验证磁盘是否可用 
            if (!FileUtil.isAvailable(downloadTask.getFolder()))
                return false;
            
            final FileConnection fileConn = (FileConnection)Connector.open(downloadTask.getFolder() + downloadTask.getFileName());
            

            // 如果文件已经存在，生成新文件名 
            FileConnection c = fileConn;
            if (fileConn.exists())
            {
                try
                {
                    fileConn.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                int suffix = 1;
                // baseName runs up to the first dot, so "song.live.mp3" gives "song". A name with
                // no dot makes substring throw, and the outer catch takes it.
                String baseName = downloadTask.getFileName().substring(0, downloadTask.getFileName().indexOf('.'));
                // Tries suffix 1, 2, 3 and so on: with baseName "song" the name becomes "song(1)",
                // then "song(2)", until getFolder() plus getFileName() names no existing file,
                // which is then created.
                while (true)
                {
                    downloadTask.setName(baseName + "(" + suffix + ")");
                    c = (FileConnection)Connector.open(downloadTask.getFolder() + downloadTask.getFileName());
                    if (!c.exists())
                    {
                    	try
                        {
                            c.create();
                            c.close();//关闭连接，释放引用对象
                            // Set to null so the close after the branch does not close it a second
                            // time.
                            c = null;

                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    	break;
                    }
                    suffix++;
                    try
                    {
                        c.close();//关闭连接
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            else{
                // No clash: the file is created through the first connection, which c still refers
                // to and which is closed below.
                fileConn.create();
            }
            try
            {
                if(c!=null){
                    c.close();//关闭连接，释放引用对象
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex2) {
        }



        // Also reached after an exception in the file step, so the task is queued and started
        // whether or not its file was made.
        DownloadQueue.downloads.addElement(downloadTask);
        downloadTask.getController().start();
        return true;
    }

    /**
     * Status 1 tasks get -1, have a live worker thread interrupted and clear the active transfer;
     * status 0 tasks just get -1; other statuses are left alone. The final check clears an active
     * transfer even when no status 1 task was found.
     */
    public static void pauseAll() {
        for (int i = 0, size = downloads.size(); i < size; ++i) {
            final DownloadTask element = (DownloadTask) downloads.elementAt(i);
            final byte taskStatus = element.getStatus();
            if (taskStatus == 1) {
                element.setStatus((byte)(-1));
                try {
                    if (element.worker != null && element.worker.isAlive()) {
                        element.worker.interrupt();
                    }
                }
                catch (Exception ex) {}
                TransferController.clearActive(false);
            }
            else {
                if (taskStatus != 0) {
                    continue;
                }
                element.setStatus((byte)(-1));
            }
        }
        if (TransferController.isActive()) {
            TransferController.clearActive(false);
        }
    }

    public static void clearCompleted() {
        DownloadQueue.completed.removeAllElements();
    }

    public static boolean remove(final DownloadTask downloadTask) {
        return DownloadQueue.downloads.removeElement(downloadTask);
    }

    static boolean removeCompleted(final DownloadTask downloadTask) {
        return DownloadQueue.completed.removeElement(downloadTask);
    }

    static void addCompleted(final DownloadTask downloadTask) {
        DownloadQueue.completed.addElement(downloadTask);
    }

    /**
     * With no active transfer, starts the first task whose status is 0; with one active, starts
     * the controller of the first status 1 task instead; with no match nothing starts.
     * Synchronized on the class, so calls run one at a time.
     */
    static synchronized void startNext() {
        if (!TransferController.isActive()) {
            for (int i = 0, size = downloads.size(); i < size; ++i) {
                final DownloadTask downloadTask;
                if ((downloadTask = (DownloadTask) downloads.elementAt(i)).getStatus() == 0) {
                    downloadTask.getController().start();
                    return;
                }
            }
            return;
        }
        for (int j = 0, size = downloads.size(); j < size; ++j) {
            final DownloadTask downloadTask;
            if ((downloadTask = (DownloadTask) downloads.elementAt(j)).getStatus() == 1) {
                downloadTask.getController().start();
                return;
            }
        }
    }

    /**
     * The Vector passed in becomes the live queue itself.
     */
    public static void setDownloads(final Vector downloads) {
        DownloadQueue.downloads = null;
        DownloadQueue.downloads = downloads;
    }

    public static void setCompleted(final Vector completed) {
        DownloadQueue.completed = null;
        DownloadQueue.completed = completed;
    }
}
