/**
 * Read-only holder for a choice: the chosen object plus either one index or an array of indices,
 * and the item count. Unset parts keep defaults: index 0, count -1 and a null array. The array is
 * stored as given, so changes to it show through getValues.
 */
public final class Selection {
  private Object value;
  private int index = 0;
  private int count = -1;
  private int[] values = null;
  
  public Selection(Object selectedValue) {
    value = selectedValue;
  }
  
  public Selection(Object selectedValue, int selectedIndex, int itemCount) {
    value = selectedValue;
    index = selectedIndex;
    count = itemCount;
  }
  
  public Selection(Object selectedValue, int[] indices, int itemCount) {
    value = selectedValue;
    values = indices;
    count = itemCount;
  }
  
  public final Object getValue() { return value; }
  public final int getIndex() { return index; }
  public final int getCount() { return count; }
  public final int[] getValues() { return values; }
}
