import javax.microedition.lcdui.Image;

/**
 * 图像工具: 渐变, 半透明填充, 颜色混合, 阴影文字
 */
public final class ImageUtil {

    /**
     * dir 为 0 时颜色沿水平方向变化, 否则沿垂直方向. 透明度 0 表示不透明
     */
    public static Image createGradient(int w, int h, int c1, int c2, int dir) {
        if ((c1 >>> 24) == 0) c1 |= 0xff000000;
        if ((c2 >>> 24) == 0) c2 |= 0xff000000;
        int n = (dir == 0) ? w : h;
        int[] rgb = new int[w * h];
        for (int i = 0; i < n; i++) {
            int c = blendColor(c1, c2, n > 1 ? n - 1 : 1, i);
            if (dir == 0) {
                for (int y = 0; y < h; y++) rgb[y * w + i] = c;
            } else {
                for (int x = 0; x < w; x++) rgb[i * w + x] = c;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static Image createFilled(int w, int h, int argb) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) rgb[i] = argb;
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static int blendColor(int from, int to, int max, int step) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            result |= ((a + (b - a) * step / max) & 0xff) << shift;
        }
        return result;
    }

    public static void drawEffectString(GraphicsWrapper g, String s, int x, int y, int color, int shadow, int anchor) {
        if ((shadow >>> 24) != 0xff) {
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
