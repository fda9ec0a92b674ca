/**
 * A simple rectangle with an integer position and size.
 */
public final class Rect {

    /**
     * No setter or constructor checks sign, so width and height may be zero or negative; intersect
     * treats such rects as empty.
     */
    private int width;
    private int height;
    private int x;
    private int y;

    /**
     * Creates a rectangle with 0 width, 0 height, and x and y coordinates
     * of 0.
     */
    public Rect() {
        setBounds(0, 0, 0, 0);
    }

    /**
     * Creates a rectangle defined by the width, height, and x and y
     * coordinates of the upper left point of the rectangle.
     */
    public Rect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    /**
     * Creates a copy of the given rectangle.
     */
    public Rect(Rect rect) {
        // Reads through the getters, so a null argument throws NullPointerException; the copy
        // shares no state with the source.
        setBounds(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }

    /**
     * Sets the rectangle with the specified width, height, and x and y
     * coordinates.
     */
    private void setBounds(final int x, final int y, final int width,
        final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the width of this rect
     * 
     * @return The width of this rect
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Sets the width of this rect
     * 
     * @param width
     *              The width of this rect
     */
    public final void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the height of this rect
     * 
     * @return The height of this rect
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Sets the height of this rect
     * 
     * @param height
     *               The height of this rect
     */
    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the leftmost position of this rect
     * 
     * @return The leftmost position of this rect
     */
    public final int getX() {
        return x;
    }

    /**
     * Returns the topmost position of this rect
     * 
     * @return The topmost position of this rect
     */
    public final int getY() {
        return y;
    }

    /**
     * Sets the leftmost position of this rect
     * 
     * @param x
     *          The leftmost position of this rect
     */
    public final void setX(int x) {
        this.x = x;
    }

    /**
     * Sets the topmost position of this rect
     * 
     * @param y
     *          The topmost position of this rect
     */
    public final void setY(int y) {
        this.y = y;
    }

    /**
     * Checks whether the specified rectangle is inside this rectangle.
     */
    public final boolean contains(final Rect rect) {
        // Edges compare inclusively, so a rect contains itself, and a zero-size rect on this
        // rect's border also counts as contained.
        return (this.x <= rect.x && this.y <= rect.y
            && (this.x + this.width) >= (rect.x + rect.width) && (this.y + this.height) >= (rect.y + rect.height));
    }

    /**
     * Returns a new rectangle of the intersection between the two
     * rectangles specified, or null if they do not intersect.
     */
    public static Rect intersect(final Rect rect1, final Rect rect2) {
        int locX1 = rect1.x;
        int locX2 = rect2.x;
        int locY1 = rect1.y;
        int locY2 = rect2.y;
        int locWidth1 = rect1.width;
        int locWidth2 = rect2.width;
        int locHeight1 = rect1.height;
        int locHeight2 = rect2.height;
        // Stays null unless the rects overlap by a positive area, so callers must check for null.
        Rect result = null;
        boolean intersects = true;

        /**
         * Rectangles without a positive width and height never intersect.
         */
        if (locWidth2 <= 0 || locHeight2 <= 0 || locWidth1 <= 0
            || locHeight1 <= 0) {
            intersects = false;
        } else {
            int locX2Right = locX2 + locWidth2;
            int locY2Bottom = locY2 + locHeight2;
            int locX1Right = locX1 + locWidth1;
            int locY1Bottom = locY1 + locHeight1;
            // Rectangles that only share an edge count as not intersecting, e.g. x 0..10 and x
            // 10..20. Each ">=" guard is false only when x + width or y + height overflows int,
            // which skips that clause.
            intersects = !((locX2Right >= locX2 && locX2Right <= locX1)
                || (locY2Bottom >= locY2 && locY2Bottom <= locY1)
                || (locX1Right >= locX1 && locX1Right <= locX2) || (locY1Bottom >= locY1 && locY1Bottom <= locY2));
        }

        if (intersects) {
            /**
             * Determine the bottom-right coordinates of both rectangles.
             */
            int locX1Right = (locX1 + locWidth1);
            int locY1Bottom = (locY1 + locHeight1);
            int locX2Right = (locX2 + locWidth2);
            int locY2Bottom = (locY2 + locHeight2);

            /**
             * For the location of the new rectangle, simply look for the max
             * of the left and top edges of the two rectangles. To determine
             * the width and height, use the mins of the right and bottom
             * edges to determine the difference in location.
             */
            int resultLeft = (locX1 < locX2 ? locX2 : locX1);
            int resultTop = (locY1 < locY2 ? locY2 : locY1);
            int resultWidth = ((locX1Right < locX2Right ? locX1Right
                : locX2Right) - resultLeft);
            int resultHeight = ((locY1Bottom < locY2Bottom ? locY1Bottom
                : locY2Bottom) - resultTop);
            result = new Rect(resultLeft, resultTop, resultWidth,
                resultHeight);
        }
        return result;
    }
}
