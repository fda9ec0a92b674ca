/**
 * Plain holder of layout values.
 */
final class LayoutMetrics {

    /**
     * Shared by all instances.
     */
    static int sharedValue = 0;

    int startX;

    int startY;

    int width;

    int height;

    int padding;

}
