/**
 * Callback that receives a Selection through its single onResult method.
 */
public abstract interface ResultListener {
  public abstract void onResult(Selection selection);
}
