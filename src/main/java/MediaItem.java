import javax.microedition.lcdui.Image;

/**
 * A list item describing a media track.
 * 
 */
public final class MediaItem extends ListItem2 {

    /** The title. */
    private String title;

    /** The artist. */
    private String artist;

    private String album;

    /** The icon of this item. */
    private Image icon = null;

    private String fileName;

    /** Selected. */
    private boolean selected = false;

    /** A Prev or Next row of a paged list. */
    private boolean navigation = false;

    /** Playing now. */
    private boolean playing = false;

    private String url;

    /**
     * Constructor.
     */
    public MediaItem() {
        super();
    }

    /**
     * Constructor with a text.
     * 
     * @param label The text
     */
    public MediaItem(final String label) {
        super(label);
    }

    /**
     * Get the title.
     * 
     * @return The title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Set the title and append it to the text.
     * 
     * @param title Title
     */
    public final void setTitle(final String title) {
        this.title = title;
        // The title is appended to the existing text, not set in its place, so calling this twice
        // repeats it.
        if(getText() == null) {
            setText(title);
        } else {
            setText( getText() + title );
        }
    }

    /**
     * Get the artisit.
     * 
     * @return The artisit
     */
    public final String getArtist() {
        return artist;
    }

    /**
     * Set the artist.
     * 
     * @param artist Artist
     */
    public final void setArtist(final String artist) {
        this.artist = artist;
    }

    /**
     * If selected.
     * 
     * @return selected or not
     */
    public final boolean getSelected() {
        return selected;
    }

    /**
     * Set selected.
     * 
     * @param selected selected or not
     */
    public final void setSelected(final boolean selected) {
        this.selected = selected;
    }

    /**
     * @return the album
     */
    public final String getAlbum() {
        return album;
    }

    /**
     * @param album the album to set
     */
    public final void setAlbum(final String album) {
        this.album = album;
    }

    /**
     * @return the playing
     */
    public final boolean getPlaying() {
        return playing;
    }

    /**
     * @param playing the playing to set
     */
    public final void setPlaying(final boolean playing) {
        this.playing = playing;
    }

    /**
     * @return the fileName
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public final void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the icon
     */
    public final Image getHeaderIcon() {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public final void setHeaderIcon(final Image icon) {
        this.icon = icon;
    }

    public final void setNavigation(final boolean navigation) {
        this.navigation = navigation;
    }

    /**
     * @return the url
     */
    public final String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public final void setUrl(final String url) {
        this.url = url;
    }

} // end class MediaItem
