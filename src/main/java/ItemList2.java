/*
 * Keeps an ordered Vector of Track objects with a selection index, a dirty flag, a capacity value
 * and a sort mode. An optional Hashtable maps each track's tags[0] key to the track. It stays null
 * until rebuildIndex builds it, and add, insertFirst and removeItem update it only after that.
 * Removals and swaps move selectedIndex, and sorting runs through swap. The named constructor also
 * registers the list with FileUtil.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class ItemList2
{
	private static final Random random = new Random();
	private String name;
	private boolean dirty;
	private Vector items;
	private int selectedIndex;
	private int capacity;
	private int sortMode;
	private Hashtable keyIndex;
	public ItemList2()
	{
		this.dirty = false;
		this.items = new Vector();
		this.selectedIndex = -1;
		this.capacity = -1;
		this.sortMode = 0;
		this.keyIndex = null;
	}
	
	public ItemList2(final String name)
	{
		this.dirty = false;
		this.items = new Vector();
		this.selectedIndex = -1;
		this.capacity = -1;
		this.sortMode = 0;
		this.keyIndex = null;
		this.name = name;
		FileUtil.registerList(this);
	}
	
	public final int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	public final void setSelectedIndex(final int idx) {
		this.selectedIndex = idx;
	}
	
	public final Track getSelected() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			return (Track)this.items.elementAt(this.selectedIndex);
		}
		return null;
	}
	
	/**
	 * The index is found before removal. A track before the selection shifts it back one, so it
	 * keeps pointing at the same track. Removing the selected track leaves the index unchanged, so
	 * it then names the track that moved into that slot, or getSelected returns null past the end.
	 */
	public final boolean removeItem(final Track t) {
		final int idx = this.items.indexOf(t);
		if (idx < this.selectedIndex) {
			--this.selectedIndex;
		}
		if (this.items.removeElement(t)) {
			if (this.keyIndex != null) {
				this.keyIndex.remove(t.tags[0]);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Matches tags[1], not the key in tags[0]. Only the first matching track is removed, and a
	 * null name or no match gives false.
	 */
	public final boolean removeByName(final String name) {
		if (name != null) {
			final Enumeration enumeration = this.items.elements();
			
			Track track;
			
			while (true) {
				if (!enumeration.hasMoreElements()) {
					return false;
				}
				
				track = (Track) enumeration.nextElement();
				
				if (!(track != null && name.equals(track.tags[1]))) {
					continue;
				}
				
				return removeItem(track);
			}
		}
		return false;
	}

	public final void clear() {
		this.items.removeAllElements();
		if (this.keyIndex != null) {
			this.keyIndex.clear();
		}
		this.selectedIndex = -1;
	}

	/**
	 * Scans from the end, so with duplicate keys the last match wins. It returns -1 when none
	 * matches, and a null key returns size() - 1 without scanning.
	 */
	public final int indexOfKey(final String key) {
		final int index = this.items.size() - 1;
		if (key != null) {
			int i = index;
			while (i >= 0) {
				if (key.equals(((Track)this.items.elementAt(i)).tags[0])) {
					break;
				}
				--i;
			}
			return i;
		}
		return index;
	}

	public final boolean removeAt(final int index) {
		return this.removeItem((Track)this.items.elementAt(index));
	}

	public final int size() {
		return this.items.size();
	}

	public final int indexOf(final Track lastFocusItem) {
		return this.items.indexOf(lastFocusItem);
	}

	public final Enumeration getElements() {
		return this.items.elements();
	}

	public final String getName() {
		return this.name;
	}

	public final Track getAt(final int index) {
		if (index >= 0 && index < this.items.size()) {
			return (Track)this.items.elementAt(index);
		}
		return null;
	}

	public final int getCapacity() {
		return this.capacity;
	}

	public final void setCapacity(final int cap) {
		this.capacity = cap;
	}

	public final void add(final Track item) {
		this.items.addElement(item);
		if (this.keyIndex != null) {
			this.keyIndex.put(item.tags[0], item);
		}
	}

	public final void insertFirst(final Track item, int position) {
		// The track always goes to the front and the others move back one; selectedIndex is not
		// adjusted.
		this.items.insertElementAt(item, 0);
		if (this.keyIndex != null) {
			this.keyIndex.put(item.tags[0], item);
		}
	}

	/**
	 * Discards any previous map and rebuilds it from the current tracks; a later track with the
	 * same key replaces an earlier one.
	 */
	public final void rebuildIndex() {
		if (this.keyIndex != null) {
			this.keyIndex.clear();
			this.keyIndex = null;
		}
		Track item;
		Enumeration elements;
		for (this.keyIndex = new Hashtable(), elements = this.items.elements(); elements.hasMoreElements();) {
			item = (Track)elements.nextElement();
			this.keyIndex.put(item.tags[0], item);
		}
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final void setDirty(final boolean dirty) {
		this.dirty = dirty;
	}

	public final void setSortMode(final int mode) {
		this.sortMode = mode;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	/**
	 * An out-of-range index throws inside elementAt before either slot is written, so a failed
	 * swap changes nothing and returns false. The selection follows the moved element.
	 */
	public final boolean swap(final int i, final int j) {
		try {
			final Object temp = this.items.elementAt(i);
			this.items.setElementAt(this.items.elementAt(j), i);
			this.items.setElementAt(temp, j);
			if (this.selectedIndex == i) {
				this.selectedIndex = j;
			}
			else if (this.selectedIndex == j) {
				this.selectedIndex = i;
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public final void sort() {
		// sort modes from 255 up shuffle the list instead of sorting it
		if (this.sortMode >= 255) {
			for (int size = this.items.size(), i = 0; i < size; ++i) {
				// Each position is swapped with a random one from the whole list, and swap keeps
				// the selection on the same track.
				this.swap(i, random.nextInt(size));
			}
		}
		else {
			this.quickSort(0, this.items.size() - 1);
		}
	}

	/**
	 * Uses the range's first element as pivot and swaps it back and forth until lo meets hi, which
	 * leaves the pivot in its final slot. The left part is sorted by recursion and the right part
	 * by looping with low = n + 1. A range of zero or one element, including an empty list's (0,
	 * -1), does nothing.
	 */
	private void quickSort(int low, int high) {
		while (low < high) {
			int lo = low;
			int hi = high;
			final Track pivot = (Track)this.items.elementAt(lo);
			while (lo < hi) {
				while (lo < hi && Track.compare(pivot, (Track)this.items.elementAt(hi), this.sortMode) <= 0) {
					--hi;
				}
				this.swap(lo, hi);
				while (lo < hi && Track.compare(pivot, (Track)this.items.elementAt(lo), this.sortMode) >= 0) {
					++lo;
				}
				this.swap(lo, hi);
			}
			final int n = lo;
			this.quickSort(low, n - 1);
			low = n + 1;
		}
	}

	/**
	 * Returns null until rebuildIndex has built the map, even when a matching track is in the
	 * list.
	 */
	public final Track getByKey(final String key) {
		if (this.keyIndex != null && key != null) {
			return (Track)this.keyIndex.get(key);
		}
		return null;
	}

	/**
	 * Call only after rebuildIndex, as keyIndex is read directly. A null newKey also removes the
	 * track from the Vector, without moving selectedIndex. A non-null one changes only the map key
	 * and leaves the track's tags as they are.
	 */
	public final void renameKey(String oldKey, String newKey) {
		if (oldKey != null) {
			final Object item;
			if ((item = this.keyIndex.get(oldKey)) != null) {
				this.keyIndex.remove(oldKey);
				if (newKey != null) {
					this.keyIndex.put(newKey, item);
				}
				else {
					this.items.removeElement(item);
				}
			}
		}
	}
}
