/*
 * Builds images for the interface from ARGB pixel arrays and draws text with an optional drop
 * shadow. Both createGradient and createFilled fill an int array and build an RGB image with
 * alpha. Gradient colours come from blendColor, which interpolates each 8-bit channel, alpha
 * included.
 */
import javax.microedition.lcdui.Image;

/**
 * 图像工具: 渐变, 半透明填充, 颜色混合, 阴影文字
 */
public final class ImageUtil {

    /**
     * direction 为 0 时颜色沿水平方向变化, 否则沿垂直方向. 透明度 0 表示不透明
     */
    public static Image createGradient(int width, int height, int fromColor, int toColor, int direction) {
        // Alpha 0 is read as fully opaque, so plain 0xRRGGBB colours work.
        if ((fromColor >>> 24) == 0) fromColor |= 0xff000000;
        if ((toColor >>> 24) == 0) toColor |= 0xff000000;
        int n = (direction == 0) ? width : height;
        int[] rgb = new int[width * height];
        for (int i = 0; i < n; i++) {
            // Dividing by n - 1 makes the last row or column exactly toColor. With n of 1 the
            // divisor is 1, which avoids dividing by zero.
            int color = blendColor(fromColor, toColor, n > 1 ? n - 1 : 1, i);
            if (direction == 0) {
                for (int y = 0; y < height; y++) rgb[y * width + i] = color;
            } else {
                for (int x = 0; x < width; x++) rgb[i * width + x] = color;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static Image createFilled(int width, int height, int argb) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) rgb[i] = argb;
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static int blendColor(int from, int to, int max, int step) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            // Linear mix per channel. For example, from 0xff000000 to 0xff0000ff with max 4 and
            // step 2 gives blue 255*2/4 = 127, so the result is 0xff00007f.
            result |= ((a + (b - a) * step / max) & 0xff) << shift;
        }
        return result;
    }

    public static void drawEffectString(GraphicsWrapper g, String s, int x, int y, int color, int shadow, int anchor) {
        // A shadow whose top byte is 0xff is not drawn. Otherwise it lies 1 pixel down and right,
        // under the text.
        if ((shadow >>> 24) != 0xff) {
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
