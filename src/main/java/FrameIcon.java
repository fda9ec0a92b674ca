/*
 * Draws one frame of an image strip, or one of several text labels, chosen by frameIndex.
 * setSelection() stores a SpriteData, and confirm() must run afterwards to read the frame index,
 * the frame count, and the strip image with its optional region from it. Without an image,
 * confirm() instead splits the node's text into labels, one per frame. paint() then draws a
 * frameWidth-wide slice of the strip, or the label for the current frame, or the plain text.
 * cancel() drops the image so that painting falls back to text.
 */
import javax.microedition.lcdui.Image;

public final class FrameIcon extends ChildNode implements ScreenHandler {
   private int frameWidth = 0;
   private int frameHeight = 0;
   private int frameIndex = 0;
   private int frameCount = 1;
   private SpriteData source;
   private Image stripImage = null;
   /**
    * Sub-rectangle of the strip that holds the frames; null means the whole image is used.
    */
   private Rect frameBounds = null;
   /**
    * Labels built by confirm() when there is no image; null means paint uses getText().
    */
   private String[] labels = null;

   public FrameIcon() {
   }

   public FrameIcon(String text) {
      this.setDescription(text);
   }

   public final SpriteData getSelection() {
      return this.source;
   }

   public final void setSelection(SpriteData spriteData) {
      this.source = spriteData;
   }

   protected final void paint(GraphicsWrapper g) {
      super.paint(g);
      if (this.stripImage != null) {
         int x = 0;
         int y = 0;
         if (this.frameBounds != null) {
            x = this.frameBounds.getX();
            y = this.frameBounds.getY();
         }

         // frameIndex is clamped in place into 0..frameCount-1, so with frameCount 4 an index of 7
         // draws and keeps frame 3.
         if (this.frameIndex > this.frameCount - 1) {
            this.frameIndex = this.frameCount - 1;
         }

         if (this.frameIndex < 0) {
            this.frameIndex = 0;
         }

         // The source x steps by frameWidth per frame: with region x 10 and frameWidth 20, frame 2
         // starts at x 50.
         g.drawImageRegion(this.stripImage, x + this.frameWidth * this.frameIndex, y, this.frameWidth, this.frameHeight, 0, 0, 0, 0);
      } else {
         g.setFont(this.getFont());
         String text;
         if (this.labels == null) {
            text = this.getText();
         } else {
            text = this.labels[this.frameIndex];
         }

         // A missing text or an empty label slot is drawn as an empty string.
         if (text == null) {
            text = "";
         }

         // Focusable icons use the foreground color; all others use the highlight color.
         if (this.isFocusable()) {
            g.setColor(this.getForegroundColor());
            g.drawString(text, 0, 0, 0);
         } else {
            g.setColor(this.getHighlightColor());
            g.drawString(text, 0, 0, 0);
         }

      }
   }

   public final void confirm() {
      if (this.source != null) {
         if (this.source.indices != null) {
            // indices[0] sets the starting frame and indices[1] sets the frame count.
            this.frameIndex = this.source.indices[0];
            this.frameCount = this.source.indices[1];
         }

         if (this.source.altFrames != null && this.source.altFrames[0] != null) {
            this.stripImage = this.source.altFrames[0].getImage();
            this.frameBounds = this.source.altFrames[0].getRegion();
         }

         if (this.stripImage != null) {
            if (this.frameBounds != null) {
               this.frameWidth = this.frameBounds.getWidth();
               this.frameHeight = this.frameBounds.getHeight();
            } else {
               this.frameWidth = this.stripImage.getWidth();
               this.frameHeight = this.stripImage.getHeight();
            }

            // Frames share the strip width equally, so 120 pixels over 4 frames gives a frameWidth
            // of 30.
            this.frameWidth /= this.frameCount;
         } else {
            this.labels = new String[this.frameCount];
            String text;
            if ((text = this.getText()) != null) {
               int commaIndex = 0;
               int count = 0;
               // Split the comma-separated text into one label per frame
               if ((commaIndex = text.indexOf(',')) >= 0) {
                  // For "a, b ,c" with frameCount 3, this gives "a", the loop gives "b", and the
                  // leftover text gives "c".
                  this.labels[count++] = text.substring(0, commaIndex).trim();

                  // Stops after frameCount labels. The remainder after the last comma goes into
                  // labels[count] while a slot is left; labels past frameCount are dropped.
                  while(commaIndex < text.length() && (commaIndex = (text = text.substring(commaIndex + 1)).indexOf(',')) >= 0 && count < this.frameCount) {
                     this.labels[count++] = text.substring(0, commaIndex).trim();
                  }

                  if (count < this.frameCount) {
                     text = this.labels[count] = text.trim();
                  }
               } else {
                  // Text without a comma becomes the only label, in slot 0; the other slots stay
                  // null.
                  this.labels[0] = text;
               }
            }

         }
      }
   }

   public final void cancel() {
      // Both the node image and the strip are dropped, but the labels are kept.
      this.setImage(null);
      this.stripImage = null;
   }

   public final void setFrameIndex(int index) {
      this.frameIndex = index;
   }

   public final int getFrameCount() {
      return this.frameCount;
   }
}
