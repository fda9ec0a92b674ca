/*
 * Fetches a remote file into the download folder on its own thread and reports to one static
 * ActionCallback. The constructor derives the extension and default stem from the URL.
 * startTransfer starts run when status is 1. run sends a ranged HTTP request from the byte count
 * already held, writes into the file at that offset, and loops while status stays 1 and its thread
 * has not been halted. A setStatus to anything but 1 marks the current worker halted, and that is
 * how a running transfer is stopped. On success run calls DownloadQueue.remove, addCompleted and
 * startNext before reporting code 5.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * One download: the URL is fetched into folder + file name, resuming from the bytes already on
 * disk with an HTTP Range request. Status: -2 error, -1 paused, 0 waiting, 1 downloading, 2 done.
 */
public final class DownloadTask implements Runnable {
    /**
     * One listener is shared by every task and register replaces it; while it is null no callbacks
     * are made.
     */
    private static ActionCallback listener;

    private final String url;
    private final String title;
    private String name;
    private final String extension;
    private final String id;
    private final byte type;
    private final String referrer;
    private final String folder;
    private byte status = 0;
    private long size;
    private long downloaded;
    private long lastModified;
    private long startTime;
    private long sessionStart;
    /**
     * sessionStart and sessionBytes cover only the current run, so the speed ignores bytes saved
     * by earlier runs.
     */
    private long sessionBytes;
    private short price;
    private final TransferController controller;
    Thread worker;
    /**
     * The worker that a non-1 setStatus marked. A run whose own thread equals this one stops
     * looping and does not finish the task.
     */
    private Thread halted;
    /**
     * The worker being replaced. The new run joins it first, so two threads never write the file
     * at once.
     */
    private Thread previous;

    /**
     * name is the file stem; the extension comes from the URL. id is the content (billing) id.
     */
    public DownloadTask(String url, String title, String name, String id, byte type, String referrer) {
        this.url = url;
        this.title = title;
        this.name = name;
        this.id = id;
        this.type = type;
        this.referrer = referrer;
        String file = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
        file = file.substring(file.lastIndexOf('/') + 1);
        this.extension = file.lastIndexOf('.') >= 0 ? file.substring(file.lastIndexOf('.')) : ".mp3";
        if (this.name == null || this.name.length() == 0) {
            this.name = file.lastIndexOf('.') >= 0 ? file.substring(0, file.lastIndexOf('.')) : "download";
        }
        this.folder = Settings.rootPath + "download/";
        this.controller = new TransferController(this);
    }

    public static void register(ActionCallback callback) {
        listener = callback;
    }

    public final String getUrl() {
        return url;
    }

    public final String getTitle() {
        return title != null ? title : name;
    }

    public final String getFileName() {
        return name + extension;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getFolder() {
        return folder;
    }

    public final String getReferrer() {
        return referrer != null ? referrer : "";
    }

    public final byte getType() {
        return type;
    }

    public final String getId() {
        return id != null ? id : "";
    }

    public final byte getStatus() {
        return status;
    }

    public final void setStatus(byte status) {
        if (status != 1) {
            // Setting 1 leaves halted untouched, so startTransfer can still tell that the old
            // worker was halted and start a fresh one.
            halted = worker;
        }
        this.status = status;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final long getDownloaded() {
        return downloaded;
    }

    public final void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final String getSpeedText() {
        long ms = System.currentTimeMillis() - sessionStart;
        // 3072 bytes in 2000 ms is 1536 B/s. That prints 1536/1024=1, then 512*10/1024=5, giving
        // 1.5K/s.
        long speed = ms > 0L ? sessionBytes * 1000L / ms : 0L;
        return new StringBuffer().append(speed / 1024L).append(".").append(speed % 1024L * 10L / 1024L).append("K/s").toString();
    }

    public final String getStatusText() {
        switch (status) {
            case -2:
                return "Error";
            case -1:
                return "Suspended";
            case 0:
                return "Ready";
            case 1:
                return "Downloading";
            // Status 2 and any other unknown value show as completed.
            default:
                return "Completed";
        }
    }

    public final void setQuality(byte price) {
        this.price = price;
    }

    public final short getPrice() {
        return price;
    }

    public final TransferController getController() {
        return controller;
    }

    /**
     * Starts the worker when the task holds state 1 and no live worker serves it; a worker halted
     * by a stop is replaced, and the new one waits for it to end first.
     */
    final synchronized void startTransfer() {
        if (status == 1 && (worker == null || !worker.isAlive() || halted == worker)) {
            // Recorded before replacement so the new thread can join the old one.
            previous = worker;
            worker = new Thread(this);
            worker.start();
        }
    }

    public final boolean equals(Object o) {
        return o instanceof DownloadTask && url.equals(((DownloadTask) o).url);
    }

    public final void run() {
        Thread me = Thread.currentThread();
        Thread before = previous;
        // The first worker has no previous thread and starts at once; a thread never joins itself.
        if (before != null && before != me) {
            try {
                before.join();
            } catch (InterruptedException e) {
            }
        }
        HttpConnection http = null;
        InputStream in = null;
        FileConnection file = null;
        OutputStream out = null;
        try {
            String host = url.startsWith("http://") ? url.substring(7) : url;
            String path = host.indexOf('/') >= 0 ? host.substring(host.indexOf('/') + 1) : "";
            host = host.indexOf('/') >= 0 ? host.substring(0, host.indexOf('/')) : host;
            startTime = System.currentTimeMillis();
            sessionStart = startTime;
            sessionBytes = 0L;
            // The range starts at downloaded, so the first run, at 0, asks for the whole file.
            http = HttpUtil.openConnectionRanged(path, host, null, "bytes=" + downloaded + "-");
            if (http == null) {
                throw new Exception("connect");
            }
            if (http.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                String range = http.getHeaderField("Content-Range");
                // For 206, Content-Range bytes 100-999/1000 gives a total of 1000. Without it, the
                // total is the bytes held plus the length still to come.
                size = range != null && range.indexOf('/') >= 0 ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim()) : downloaded + http.getLength();
            } else {
                // Any other answer carries the whole body, so counting restarts and writing starts
                // at the file's beginning.
                downloaded = 0L;
                size = http.getLength();
            }
            in = http.openInputStream();
            FileUtil.makeDirs(folder);
            file = (FileConnection) Connector.open(folder + getFileName(), Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
            // Writing starts at offset downloaded, right after the bytes kept from earlier runs.
            out = file.openOutputStream(downloaded);
            byte[] buffer = new byte[4096];
            long shown = 0L;
            int n;
            // A stop is seen only between reads, so a read that blocks delays it.
            while (status == 1 && halted != me && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                downloaded += n;
                sessionBytes += n;
                // Progress code 1 goes out at most once every 500 ms.
                if (System.currentTimeMillis() - shown > 500L && listener != null) {
                    shown = System.currentTimeMillis();
                    listener.onTaskStatusChanged(1, this);
                }
            }
            out.flush();
            // Finished when the length was unknown (0 or less) or reached. size then becomes the
            // real byte count.
            if (status == 1 && halted != me && (size <= 0L || downloaded >= size)) {
                size = downloaded;
                lastModified = System.currentTimeMillis();
                status = 2;
                DownloadQueue.remove(this);
                DownloadQueue.addCompleted(this);
                TransferController.clearActive(false);
                DownloadQueue.startNext();
                if (listener != null) {
                    listener.onTaskStatusChanged(5, this);
                }
            } else if (status == 1 && halted != me) {
                // The stream ended early while still active, so the catch below handles it as an
                // error.
                throw new Exception("short");
            } else if (listener != null) {
                listener.onTaskStopped(this);
            }
        } catch (Exception e) {
            // A failure while still active sets status -2 and moves the queue on. A failure after
            // a stop counts as a stop.
            if (status == 1 && halted != me) {
                status = -2;
                TransferController.clearActive(false);
                DownloadQueue.startNext();
                if (listener != null) {
                    listener.taskError(0, this);
                }
            } else if (listener != null) {
                listener.onTaskStopped(this);
            }
        } finally {
            // Each close has its own try, so a failed connect that leaves these null, or one close
            // that fails, does not skip the others.
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                file.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                http.close();
            } catch (Exception e) {
            }
        }
    }
}
