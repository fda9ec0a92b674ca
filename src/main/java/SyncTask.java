/**
 * Wraps a Runnable and runs it in a mode fixed at construction, coordinating with other threads
 * through the shared Display2.lock monitor and the finished flag, which isFinished exposes.
 */
final class SyncTask
implements Runnable {

    private Runnable task;

    private int mode;

    private boolean finished = false;

    public SyncTask(Runnable task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    public final boolean isFinished() { return finished; }

    public final void run() {
        // 0: run the task and notify waiters, 1: run the task ignoring runtime errors,
        // 2: wait until the task has finished
        switch (mode) {
            case 0 :
                task.run();
                finished = true;
                // The lock must be held to call notifyAll; without it, an
                // IllegalMonitorStateException is thrown.
                synchronized (Display2.lock) {
                    Display2.lock.notifyAll();
                }
                break;
            case 1 :
                try {
                    task.run();
                } catch (RuntimeException re) {}
                break;
            case 2 :
                while (!finished) {
                    synchronized (Display2.lock) {
                        try {
                            // The 40 ms timeout rechecks finished even if a notification arrived
                            // before this wait began; modes other than 0–2 do nothing.
                            Display2.lock.wait(40L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }
}
