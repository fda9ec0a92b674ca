/**
 * Callback that receives a pointer position as x and y.
 */
public abstract interface PointerListener {
	public abstract void onPointer(int x, int y);
}
