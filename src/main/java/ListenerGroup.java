import java.util.Vector;

/**
 * The ResultListeners of a component; a Selection is passed to each of them in turn.
 */
public final class ListenerGroup {
    private final Vector listeners = new Vector();

    public void add(final ResultListener resultListener) {
        // Adding the same listener again does nothing, so it gets each selection only once.
        if (!this.listeners.contains(resultListener)) {
            this.listeners.addElement(resultListener);
        }
    }

    public void remove(final ResultListener resultListener) {
        this.listeners.removeElement(resultListener);
    }

    /**
     * Works on a copy, so a listener may add or remove listeners while it is told.
     */
    public void dispatch(final Selection selection) {
        // A listener removed during dispatch is still told about this selection, and one added is
        // not.
        final ResultListener[] copy = new ResultListener[this.listeners.size()];
        this.listeners.copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            copy[i].onResult(selection);
        }
    }
}
