import java.util.Enumeration;
import java.util.Vector;

public class ViewGroup extends UiComponent
{
	/** Vector representing the children of this container. */
	private Vector children = new Vector();
	/** Keeps the index of the selected Child. */
	private int selectedIndex = -1;
	
	/**
	 * Adds a Child to the container body.
	 * @param aChild The Child to add to the container. 
	 * @return Whether the Child has been added successfully or not (it already has a parent).
	 */
	final boolean addChild(UiComponent aChild)
	{
		// A child that already has a parent is refused, so a component can belong to only one
		// container.
		if(aChild != null && aChild.getParent() == null)
		{
			aChild.setParent(this);
			this.children.addElement(aChild);
			if(!aChild.isActive())
			{
				aChild.onShow();
			}
			return true;
		}
		return false;
	}
	
	final boolean insertChild(UiComponent aChild, int anIndex)
	{
		if(aChild != null && aChild.getParent() == null)
		{
			aChild.setParent(this);
			// An index past the end appends the child. A negative index is passed on to Vector,
			// which throws.
			if(anIndex < this.children.size())
			{
				this.children.insertElementAt(aChild, anIndex);
				// The selection stays on its child, which moves one place on.
				if(anIndex <= this.selectedIndex)
				{
					this.selectedIndex++;
				}
			}
			else
			{
				this.children.addElement(aChild);
			}			
			if(!aChild.isActive())
			{
				aChild.onShow();
			}
			return true;
		}
		return false;
	}
	
	final boolean containsChild(UiComponent aChild)
	{
		return this.children.contains(aChild);
	}

	/**
	 * Removes the Child at the specified index.
	 * @param anIndex The position of this Child.
	 * @return Whether the Child was removed successfully or not.
	 */
	final boolean removeChildAt(int anIndex)
	{
		if(anIndex >= 0 && anIndex <= this.children.size() - 1)
		{
			UiComponent aChild;
			(aChild = (UiComponent)this.children.elementAt(anIndex)).setParent(null);
			if(aChild.isActive())
			{
				aChild.onHide();
			}
			if(this.children.removeElement(aChild))
			{
				// The selection stays on its child when one before it goes; when the selected
				// child goes, it loses focus and the child now at its place gains it.
				if(anIndex < this.selectedIndex)
				{
					this.selectedIndex--;
				}
				else if(anIndex == this.selectedIndex)
				{
					aChild.setSelected(false);
					aChild.onFocusLost();
					this.selectedIndex = -1;
					this.setSelectedIndex(anIndex);
				}
				// Keep the selected index within the remaining children.
				if(this.selectedIndex >= this.children.size())
				{
					this.selectedIndex = this.children.size() - 1;
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	final boolean removeChild(UiComponent aChild)
	{
		return this.removeChildAt(this.indexOfChild(aChild));
	}

	/**
	 * Removes all the children of this container and clears the selection.
	 */
	final void removeAllChildren()
	{
		for(;this.children.size() > 0; ) this.removeChildAt(0);
		selectedIndex = -1;
	}
	
	/**
	 * Selects the specified Child of this container.
	 */
	final void selectChild(UiComponent aChild)
	{
		this.setSelectedIndex(this.children.indexOf(aChild));
	}
	
	/**
	 * Gets a reference to the Child of this container located at the specified index.
	 * @param anIndex The position of the required Child.
	 * @return The Child located at the specified index or null if the index
	 * does not exist.
	 */
	final UiComponent getChildAt(int anIndex)
	{
		try
		{
			return (UiComponent)this.children.elementAt(anIndex);
		} 
		catch (Exception ex)
		{
		}
		return null;
	}

	/**
	 * Gets the index of the specified Child in this container.
	 * @param aChild The Child to look for.
	 * @return The index of the Child or -1 if it is not in this container.
	 */
	public final int indexOfChild(UiComponent aChild)
	{
		return this.children.indexOf(aChild);
	}

	/**
	 * Shows every Child that is not active yet, then this container.
	 */
	protected final void onShow()
	{
		for(Enumeration anEnumeration = this.children.elements(); anEnumeration.hasMoreElements(); )
		{
			UiComponent aChild;
			if(!(aChild = (UiComponent)anEnumeration.nextElement()).isActive())
			{
				aChild.onShow();
			}
		}	
		super.onShow();
	}

	protected void onHide()
	{
		for(Enumeration anEnumeration = this.children.elements(); anEnumeration.hasMoreElements(); )
		{
			((UiComponent)anEnumeration.nextElement()).onHide();
		}	
		super.onHide();
	}
	
	
	/**
	 * Getter for the currently selected Child of this container.
	 * @return The selected Child object or null either if the index is negative
	 * or greater than the number of Children objects in this container.
	 */
	public final UiComponent getSelectedChild()
	{
		if(this.selectedIndex >= 0 && this.selectedIndex < this.children.size())
		{
			return (UiComponent)this.children.elementAt(this.selectedIndex);
		}
		return null;
	}
	
	/**
	 * Getter for the index of the currently selected Child in the container.
	 * @return The position of the selected Child object.
	 */
	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}
	
	/**
	 * Swaps the children at the two indexes.
	 * @param anOldIndex Position of the first Child.
	 * @param aNewIndex Position of the second Child.
	 * @return Whether the swap was executed or not. 
	 */
	public final boolean swapChildren(int anOldIndex, int aNewIndex)
	{
		try
		{
			Object anObject1 = this.children.elementAt(anOldIndex);
			Object anObject2 = this.children.elementAt(aNewIndex);

			this.children.setElementAt(anObject2, anOldIndex);
			this.children.setElementAt(anObject1, aNewIndex);
			return true;
		} 
		catch (Exception ex)
		{
		}
		return false;
	}
	
	/**
	 * Setter for the selected Child index of the container. The old selection
	 * loses focus and the new one gains it.
	 * @param anIndex The index to select, or -1 to clear the selection.
	 **/
	public final void setSelectedIndex(int anIndex)
	{
		// Ensures the index remains inside the bounds of the children.
		if(anIndex != -1)
		{
			// Any index except -1 is clamped into range. With no children the clamp gives -1,
			// which clears the selection.
			if(anIndex >= this.children.size() - 1) anIndex = this.children.size() - 1;
			if(anIndex < 0) anIndex = 0;
		}
		
		if(this.selectedIndex != anIndex)
		{	
			UiComponent oldSelection;
			// The old child loses focus before the new child is selected.
			if((oldSelection = this.getSelectedChild()) != null)
			{
				oldSelection.setSelected(false);
				oldSelection.onFocusLost();
			}
			this.selectedIndex = anIndex;
			UiComponent newSelection;
			if((newSelection = this.getSelectedChild()) != null)
			{
				newSelection.setSelected(true);
				newSelection.onFocusGained();
			}
		}
	}
	
	/**
	 * Selects the next focusable child after the selected one, up to the end
	 * of the container.
	 */
	public final void selectNextFocusable()
	{
		if(this.children.size() > 0)
		{
			// The search never wraps past the end. Starting from the last child it begins at 0,
			// because of the modulo.
			for(int i = (this.selectedIndex + 1) % this.children.size(); i < this.children.size(); i++)
			{
				UiComponent aChild = (UiComponent)this.children.elementAt(i);
				if(aChild.isFocusable())
				{
					this.setSelectedIndex(i);
					return;
				}
			}
		}
	}

	/**
	 * Selects the next focusable child in the container.
	 * @param aCycleFlag True if the search starts at index 0 when the last
	 * child is selected.
 	 */	
	public final void selectNext(boolean aCycleFlag)
	{
		if(this.children.size() > 0)
		{
			// With no selection, -1 + 1 starts the search at 0.
			int i = aCycleFlag?(this.selectedIndex + 1) % this.children.size() :
				this.selectedIndex + 1;
			
			for(; i < this.children.size(); i++)
			{
				UiComponent aChild = (UiComponent)this.children.elementAt(i);
				if(aChild.isFocusable())
				{
					this.setSelectedIndex(i);
					return;
				}
			}	
		}		
	}

	/**
	 * Selects the previous focusable child, wrapping around to the last child.
 	 */
	public final void selectPreviousFocusable()
	{
		int i = this.selectedIndex - 1;
		// Each child is looked at once at most; with none focusable the selection stays.
		for(int n = this.children.size(); n > 0; n--, i--)
		{
			if(i < 0)	
			{
				// Wrap around to the last Child.
				i = this.children.size() - 1;
			}
			UiComponent aChild = (UiComponent)this.children.elementAt(i);
			
			if(aChild.isFocusable())
			{
				this.setSelectedIndex(i);
				return;
			}
		}	
	}

	/**
	 * Selects the previous focusable child in the container.
	 * @param aCycleFlag True if the search wraps around to the last child.
 	 */
	public final void selectPrevious(boolean aCycleFlag)
	{
		int i = this.selectedIndex;

		// Without the cycle flag only the children before the selected one are
		// searched; with it the search wraps around to the end of the list.
		if(!aCycleFlag)
		{
			// When nothing is selected, the index is -1 and this search checks no children.
			for(int j = i - 1; j >= 0; j--)
			{
				UiComponent aChild = (UiComponent)this.children.elementAt(j);
				if(aChild.isFocusable())
				{
					this.setSelectedIndex(j);
					return;
				}
			}
		}
		else
		{
			int n = this.children.size();
			for(i--; n-- > 0; i--)
			{
				if(i < 0)	
				{
					// Wrap around to the last Child.
					i = this.children.size() - 1;
				}
				UiComponent aChild = (UiComponent)this.children.elementAt(i);
				if(aChild.isFocusable())
				{
					this.setSelectedIndex(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Getter for the total Child objects in the ViewGroup.
	 * @return The total number of Child objects in this ViewGroup
	 */
	public final int getChildCount()
	{
		return this.children.size();
	}
	
	/**
	 * Gets an enumeration of all the Child objects in this ViewGroup.
	 * @return An Enumeration object containing all the Children of this
	 * ViewGroup.
	 */
	public final Enumeration getChildren()
	{
	    return this.children.elements();
	}
}
