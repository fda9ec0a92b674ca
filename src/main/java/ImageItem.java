import javax.microedition.lcdui.Image;

/**
 * A list item holding an image.
 */
public final class ImageItem extends ListItem2 {

    /** The icon of this item. */
    private Image image;

    /**
     * Constructor.
     * 
     * @param tlabel The text used as description
     * @param dlabel Not used
     */
    public ImageItem(final String tlabel, final String dlabel) {
        // Only the description is set and the text is cleared; dlabel is ignored.
        super();
        setDescription(tlabel);
        setText(null);
    } // end ImageItem ( )

    /**
     * Get the image of this item.
     * 
     * @return image The associated image of this item
     */
    public final Image getThumbnail() {
        return image;
    } // end getThumbnail ( )

    /**
     * Set the image of this item.
     * 
     * @param image Associated image of this item
     */
    public final void setThumbnail(final Image image) {
        this.image = image;
    } // end setThumbnail ( )

} // end class ImageItem
