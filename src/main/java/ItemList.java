import java.util.Enumeration;
import java.util.Vector;

/**
 * A list item holding child elements.
 */
public final class ItemList extends ListItem2 {
  
    /** Whether is expanded or not. */
    private boolean expanded = false;
    
    /** List of child elements. */
    private Vector items = new Vector();
    
    /**
     * Constructor to create an ItemList with a desc.
     * 
     * @param tlabel The label text
     * @param dlabel The desc text
     */
    public ItemList(final String tlabel, final String dlabel) {
      // The child list starts empty but can be set to null through setItems.
      this.setText(tlabel);
      this.setDescription(dlabel);
      
    }

    /**
     * Set child elements.
     * 
     * @param it New list for child elements
     */
    public final void setItems(Vector it) {
      // The given Vector is kept as is, not copied, so later changes by the caller show here.
      items = it;
    } // end setItems ( Vector )

    /**
     * The children for this item.
     * 
     * @return Children, or null if there is no child list
     */
    public final Enumeration elements() {
        // Null only after setItems(null); the other methods then throw instead.
        if (null == items)
            return null;
        else
            return items.elements();
    } // end elements ()

    /**
     * Add the desired child element.
     * 
     * @param entry The child to add
     * @return false if the child is null or already present
     */
    public final boolean addItem(final DownloadTask entry) {
        // contains uses equals, so an equal entry counts as already present.
        if (null == entry || items.contains(entry))
            return false;

        items.addElement(entry);
        return true;
    } // end addItem(DownloadTask)
    
    /**
     * Removes all children of this list.
     */
    public final void clearItems() {
        items.removeAllElements();
    } // end clearItems ( )

    /**
     * Whether this list is expanded.
     * 
     * @return If has expanded itself
     */
    public final boolean getExpanded() {
        return expanded;
    } // end getExpanded ( )

    /**
     * Set the expanded value of this list.
     * 
     * @param expanded The expanded value
     */
    public final void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    } // end setExpanded ( )

} // end class ItemList
