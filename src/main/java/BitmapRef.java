/*
 * Keeps where a skin bitmap comes from and how it should be shown, and builds the image on demand.
 * getImage fetches the image for path through ImageCache, passing the cached flag. It returns that
 * image as it is unless scaling is on and a positive target width and height differ from its size.
 * In that case it resamples the image into a new RGB image that keeps alpha.
 */
import javax.microedition.lcdui.Image;

/**
 * 皮肤位图引用: 图片路径, 区域, 透明度, 缩放
 */
public final class BitmapRef {
    private String path;
    private Rect region;
    private int alpha;
    private boolean scaled;
    private int width, height;
    private boolean cached = true;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The key is the path, so two references to the same file share a key whatever their region or
     * scaling.
     */
    public String getKey() {
        return path;
    }

    public void setRegion(Rect region) {
        this.region = region;
    }

    public Rect getRegion() {
        return region;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public Image getImage() {
        Image img = ImageCache.getImage(path, cached);
        if (img == null || !scaled || width <= 0 || height <= 0 || (img.getWidth() == width && img.getHeight() == height)) {
            return img;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[width * height];
        img.getRGB(src, 0, w, 0, 0, w, h);
        // Nearest-neighbour sampling by integer division: scaling a 4-wide row to 2 reads source
        // columns 0*4/2=0 and 1*4/2=2, with no blending.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[(y * h / height) * w + x * w / width];
            }
        }
        // Each scaled call builds a new image, and nothing here stores it.
        return Image.createRGBImage(dst, width, height, true);
    }
}
