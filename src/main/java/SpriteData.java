/**
 * Plain sprite data holder. The constructor sets enabled to two trues, makes four empty cell rows,
 * three sprite slots and one each of frames and sizes, and leaves the rest null.
 */
public final class SpriteData
{
	public int id;
	public String name;
	public boolean[] enabled;
	public int[][] cells;
	public Rect[] sprites;
	public BitmapRef[] frames;
	public int[] sizes;
	public boolean[] flags;
	public int[][] offsets;
	public Rect[] altSprites;
	public BitmapRef[] altFrames;
	public int[] indices;
	public SpriteData() {
		this.enabled = new boolean[] { true, true };
		this.cells = new int[4][];
		this.sprites = new Rect[3];
		this.frames = new BitmapRef[1];
		this.sizes = new int[1];
	}
}
