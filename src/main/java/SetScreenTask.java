/**
 * Sets the screen of a Display2 on its event thread.
 */
final class SetScreenTask implements Runnable {

    private Display2 display;

    private ContainerScreen screen;

    public SetScreenTask(Display2 display, ContainerScreen screen) {
        this.display = display;
        this.screen = screen;
    }

    public final void run() {
        // The screen change is deferred until the task is run.
        display.setScreen(screen);
    }
}
