/**
 * A label based on {@link ScrollText}.
 * 
 */
public final class Label extends ScrollText {

  /**
   * Constructor.
   */
  public Label() {
    super();
  }
  
  /**
   * Constructor.
   * 
   * @param text The text to dislpay.
   * @param layoutData The layout infor
   */
  public Label( final String text,final String layoutData ) {
    super(text, layoutData);
  }

  /**
   * Adds nothing to the ScrollText painting.
   */
  protected final void paint(final GraphicsWrapper g) {
    super.paint(g);
  } //end paint ( )

} // end class Label
