/**
 * Plays the selection on its own thread, then hides and clears the screen's dialog in its
 * CoverScreen parent.
 */
final class ResumeThread extends Thread {
    private PlaylistScreen screen;

    ResumeThread(final PlaylistScreen screen) {
        this.screen = screen;
    }

    @Override
	public final void run() {
        PlaylistScreen.playSelection(screen);
        ((CoverScreen)this.screen.getParent()).hidePopup(PlaylistScreen.dialogOf(screen), false);
        PlaylistScreen.clearDialog(screen, null);
    }
}
