/**
 * Shows two labels, for the music view and the download manager. A press inside a label's bounds,
 * edges included, opens AppCore view 4 or 5, unless a popup is active. paint draws each label
 * moved to its position and clipped to its size, then restores the outer clip. confirm styles both
 * labels from the SpriteData given to setSelection, or from fixed defaults when none is set. It
 * then colors and hides the label that matches selectedTab, so setSelectedTab must be called
 * first. cancel clears both labels' images.
 */
public final class TabbedPanel
  extends ChildNode implements ScreenHandler
{
  private Label musicWindow = null;
  private Label downloadWindow = null;
  private String selectedTab = null;
  private SpriteData theme;
  private int selectedColor = 986895;
  private int normalColor = 16777215;
  private int shadowColor = 3782911;
  private int textColor = 567039;
  
  public TabbedPanel(String pName) {
    setDescription(pName);
    musicWindow = new Label("musicPanel", "Music Window");
    downloadWindow = new Label("downloadManagePanel", "Download Manager");
  }
  
  public final void layoutMusicWindow(int x, int y, int newWidth, int newHeight)
  {
    musicWindow.setBounds(0, 0, newWidth, newHeight);
  }
  
  public final void layoutDownloadWindow(int x, int y, int newWidth, int newHeight)
  {
    downloadWindow.setBounds(x, 0, newWidth, newHeight);
  }
  
  public final void setSelectedTab(String tabName) {
    selectedTab = tabName;
  }
  
  public final void pointerPressed(int vX, int vY)
  {
    if (AppCore.getInstance().getActivePopup() != null)
      return;
    if ((musicWindow != null) && 
      (musicWindow.getX() <= vX) && (vX <= musicWindow.getX() + musicWindow.getWidth()) && (musicWindow.getY() <= vY) && (vY <= musicWindow.getY() + musicWindow.getHeight())) {
      AppCore.getInstance().showPanel(AppCore.VIEW_NAMES[4]);
      return;
    }
    if ((downloadWindow != null) && 
      (downloadWindow.getX() <= vX) && (vX <= downloadWindow.getX() + downloadWindow.getWidth()) && (downloadWindow.getY() <= vY) && (vY <= downloadWindow.getY() + downloadWindow.getHeight())) {
      AppCore.getInstance().showPanel(AppCore.VIEW_NAMES[5]);
      return;
    }
  }
  
  protected final void paint(GraphicsWrapper g)
  {
    super.paintBackground(g);
    g.setFont(getFont());
    g.setColor(getForegroundColor());
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (musicWindow != null) {
      g.translate(musicWindow.getX(), musicWindow.getY());
      g.clipRect(0, 0, musicWindow.getWidth(), musicWindow.getHeight());
      musicWindow.paint(g);
      g.translate(-musicWindow.getX(), -musicWindow.getY());
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    if (downloadWindow != null) {
      g.translate(downloadWindow.getX(), downloadWindow.getY());
      g.clipRect(0, 0, downloadWindow.getWidth(), downloadWindow.getHeight());
      downloadWindow.paint(g);
      g.translate(-downloadWindow.getX(), -downloadWindow.getY());
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  public final Label getMusicWindow() {
    return musicWindow;
  }
  
  public final void confirm() {
    SpriteData cssEntry = theme;
    if (cssEntry != null) {
      cssEntry.sprites[0] = null;
      cssEntry.sprites[1] = null;
      
      selectedColor = cssEntry.offsets[0][0];
      normalColor = cssEntry.cells[0][0];
      textColor = cssEntry.offsets[1][0];
      shadowColor = cssEntry.offsets[9][0];
      SkinLoader.applyStyle(cssEntry, musicWindow);
      SkinLoader.applyStyle(cssEntry, downloadWindow);
    }
    else {
      musicWindow.setBackgroundColor(3355443);
      musicWindow.setStyle(Font2.getFont(0, Font2.DEFAULT_STYLE, Font2.PANEL_SIZE));
      musicWindow.setEnabled(true);
      
      downloadWindow.setBackgroundColor(3355443);
      downloadWindow.setStyle(Font2.getFont(0, Font2.DEFAULT_STYLE, Font2.PANEL_SIZE));
      downloadWindow.setEnabled(true);
    }
    if (selectedTab.equals(AppCore.VIEW_NAMES[4])) {
      musicWindow.setForegroundColor(selectedColor);
      downloadWindow.setForegroundColor(normalColor);
      musicWindow.setTextColor(textColor);
      downloadWindow.setTextColor(normalColor);
      musicWindow.setHidden(true);
      downloadWindow.setHidden(false);
    } else if (selectedTab.equals(AppCore.VIEW_NAMES[5])) {
      downloadWindow.setForegroundColor(selectedColor);
      musicWindow.setForegroundColor(normalColor);
      downloadWindow.setTextColor(textColor);
      musicWindow.setTextColor(normalColor);
      musicWindow.setHidden(false);
      downloadWindow.setHidden(true);
    }
    musicWindow.setHighlightColor(shadowColor);
    downloadWindow.setHighlightColor(shadowColor);
    musicWindow.resetAlignment(1);
    downloadWindow.resetAlignment(1);
  }
  
  /**
   * Drops the images of both labels; confirm sets them up again when the view shows again.
   */
  public final void cancel()
  {
    musicWindow.setImage(null);
    downloadWindow.setImage(null);
  }
  
  public final SpriteData getSelection() {
    return theme;
  }
  
  public final void setSelection(SpriteData global) {
    AppCore.getInstance().registerStyle(global);
    theme = global;
  }
}
