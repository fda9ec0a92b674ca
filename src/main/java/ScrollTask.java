/**
 * Fires a list change event of a ListBox on the display thread.
 */
final class ScrollTask implements Runnable {

    private ListBox list;

    private int type;

    private int value;

    public ScrollTask(ListBox list, int type, int value) {
        this.list = list;
        this.type = type;
        this.value = value;
    }

    public final void run() {
        // list, type and value are fixed when the task is made, not when it runs.
        ListBox.fireScrollEventFor(list, type, value);
    }
}
