import java.util.Vector;

/**
 * One page of an online list: its kind, an optional header title and icon, and its rows.
 */
final class Page {

    private final String name;

    private final String title;

    private final String icon;

    private final Vector tracks = new Vector();

    /**
     * name, title and icon are null when the list gives no such attribute.
     */
    Page(String name, String title, String icon) {
        this.name = name;
        this.title = title;
        this.icon = icon;
    }

    /** The page kind: musicinfo, searchlist, freedownload or another list. */
    public final String getName() {
        return name;
    }

    public final String getTitle() {
        return title;
    }

    /** A file name under resource:///musicwin/, or null. */
    public final String getIcon() {
        return icon;
    }

    /** The number of rows loaded so far. */
    public final int getCount() {
        // getCount and size both give the row count.
        return tracks.size();
    }

    /**
     * This is the live Vector, so changes to it change the page.
     */
    public final Vector getTracks() {
        return tracks;
    }

    public final int size() {
        return tracks.size();
    }

    public final void add(MediaItem row) {
        tracks.addElement(row);
    }
}
