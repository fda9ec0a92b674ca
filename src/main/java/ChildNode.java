/**
 * A node which attemps to remove itself.
 * 
 */
public class ChildNode extends UiComponent {

  /**
   * This impl. notifies the container for removing itself.
   */
  public void remove() {
    // Nothing happens when no list container is found among the ancestors.
    ContainerScreen container = findContainer();
    if (container != null) { 
      container.notifyChild(this);
    }
  } // end remove ( )
  
  /**
   * Try to find the container which holds this component.
   * 
   * @return The @{link ContainerScreen} or null if not found
   */
  public final ContainerScreen findContainer() {
    // Climbs through parents that are ChildNodes and stops at the first ContainerScreen; any other
    // parent type ends the search with null.
    UiComponent parent = this.getParent();
    ContainerScreen container = null;
    if (parent instanceof ChildNode) {
      // Continue to check for its parent
      container = ((ChildNode)parent).findContainer();
    } else if (parent instanceof ContainerScreen) {
     // Found the desired parent 
      container = (ContainerScreen)parent;
    }
    return container;
  }

  /**
   * This impl. unregisters from its container.
   */
  protected void onHide() {
    // Unregisters before the parent's hide handling runs.
    ContainerScreen c = findContainer();
    if (c != null) {
      c.removeObserver(this);
    }
    super.onHide();
  }

  /**
   * Get the popup.
   * 
   * @return The popup shown over this component, or null
   */
  public final UiComponent getPopup() {
    return super.getPopup();
  } // end getPopup ( )

}
