package boltzmann.gui;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * Simple implementation of enablable combobox, 
 * each listitem can be enabled independently 
 *
 */
public class LineItemVetoComboBoxModel  implements EnablableComboBoxModel
{
	
	/**
	 * The combo box model which will be used for graphical
	 * user interface manipulation
	 */
	protected MutableComboBoxModel model;
	
	/**
	 * List of item, enabled pair
	 */
	protected ArrayList<ItemRecord> entries = new ArrayList<ItemRecord>();
	
	/**
	 * Each element of the selectable data model is
	 * wrapped in a container which keeps track of the
	 * item and whether it is currently shown in the
	 * combo box
	 *
	 */
	protected class ItemRecord
	{
		/**
		 * The item shown in the combo box
		 */
		public String item;
		
		/**
		 * Enabled is true if this 
		 * is currently visible 
		 * to the user 
		 */
		public boolean enabled;
		
		
		public ItemRecord(String item)
		{
			this.enabled = true;
			this.item = item;
		}
		
		public ItemRecord(String item, boolean enabled)
		{
			this.enabled = enabled;
			this.item = item;
		}
	}
	
	public LineItemVetoComboBoxModel(String[] items)
	{
		for(int i = 0; i < items.length; i++)
		{
			entries.add(new ItemRecord(items[i]));
		}
		model = new DefaultComboBoxModel<String>(items);
	}
	
	
	
	/* (non-Javadoc)
	 * @see javax.swing.ComboBoxModel#getSelectedItem()
	 */
	public Object getSelectedItem()
	{
		return model.getSelectedItem();
	}

	/* (non-Javadoc)
	 * @see javax.swing.ComboBoxModel#setSelectedItem(java.lang.Object)
	 */
	public void setSelectedItem(Object anItem)
	{
		model.setSelectedItem(anItem);
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
	 */
	public void addListDataListener(ListDataListener l)
	{
		model.addListDataListener(l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public Object getElementAt(int index)
	{
		return model.getElementAt(index);
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize()
	{
		return model.getSize();
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
	 */
	public void removeListDataListener(ListDataListener l)
	{
		model.removeListDataListener(l);
	}

	/**
	 * Removes the anItem from the combo box
	 * Does nothing if the anItem has already been disabled
	 * throws IllegalArgumentException if the datatype is
	 * incorrect 
	 */
	public void disableElement(Object anItem)
	{
		// check to make sure that the correct
		// item type is provided
		Iterator<ItemRecord> iterator = entries.iterator();
		// Only the first entry is checked for type, on the assumption that all entries share the
		// String type. An empty list skips the check.
		if(iterator.hasNext())
		{
			ItemRecord tempItemRecord = iterator.next();
			if(!(tempItemRecord.item.getClass().isInstance(anItem)))
			{
				throw new IllegalArgumentException("Invalid type passed to disableElement in custom combo box model");
			}
		}
		
		ItemRecord foundItemRecord = null;
		for(ItemRecord itemRecord: entries)
		{
			if(itemRecord.item.equals(anItem))
			{
				foundItemRecord = itemRecord;
				break;
			}
		}
		// Unknown items are ignored silently.
		if(foundItemRecord == null)
		{
			// unknown item
			return;
		}
		
		// if the data item was found in the model,
		// check to see if it is already disabled
		if(!foundItemRecord.enabled)
		{
			return;
		}

		// if the item is currently enabled, remove the 
		// item from the combo box now
		int foundIndex = -1;
		for(int i = 0; i < model.getSize(); i++)
		{
			Object item = model.getElementAt(i);
			if(item.equals(anItem))
			{
				foundIndex = i;
				break;
			}
		}
		
		// entries and model must agree: every enabled record has its item in model. A mismatch is
		// treated as a broken invariant, not ignored.
		if(foundIndex == -1)
		{
			throw new RuntimeException("disableElement: The combo box data model does not match the enablable data model");
		}
		
		model.removeElementAt(foundIndex);
		// The flag is set only after removal succeeds, so a throw above leaves the record enabled.
		foundItemRecord.enabled = false;

	}

	/* (non-Javadoc)
	 * @see boltzmann.gui.EnablableComboBoxModel#enableElement(java.lang.Object)
	 */
	public void enableElement(Object anItem)
	{
		// check to make sure anItem is the correct item type
		Iterator<ItemRecord> iterator = entries.iterator();
		if(iterator.hasNext())
		{
			ItemRecord tempItemRecord = iterator.next();
			if(!(tempItemRecord.item.getClass().isInstance(anItem)))
			{
				throw new IllegalArgumentException("Invalid type passed to disableElement in custom combo box model");
			}
		}
		
		
		ItemRecord foundItemRecord = null;
		ItemRecord previousEnabledItemRecord = null;
		for(ItemRecord itemRecord: entries)
		{
			if(itemRecord.item.equals(anItem))
			{
				foundItemRecord = itemRecord;
				break;
			}
			
			if(itemRecord.enabled)
			{
				// Tracks the last enabled item before the target, which keeps the original list
				// order when the target is reinserted.
				previousEnabledItemRecord = itemRecord;
			}
		}
		
		// if the item was not found just return
		if(foundItemRecord == null)
		{
			return;
		}
		
		// if the item was found, then lets see if we can
		// add the item back onto the combo box
		if(foundItemRecord.enabled)
		{
			// already in combo box
			return;
		}
		
		
		int foundIndex = -1;
		
		if(previousEnabledItemRecord != null)
		{
			// Look for the specified previous element
			for(int i = 0; i < model.getSize(); i++)
			{
				Object item = model.getElementAt(i);
				if(item.equals(previousEnabledItemRecord.item))
				{
					foundIndex = i;
					break;
				}
			}
		}

		/*
		*  The previous enabled element is missing from the
		*  combo box, so fall back to appending at the end
		*/ 
		if ((foundIndex == -1) && (previousEnabledItemRecord != null))
		{
			// Out of sync: with foundIndex = size - 1, the insert at size appends. With 3 shown
			// items, the new item goes at index 3.
			foundIndex = model.getSize() - 1; 
			System.err.println("Enablable combo box: Combo Box out of sync!");
		}
		
		// insert after the previous enabled element; with no
		// previous element foundIndex is -1 and the item goes first
		model.insertElementAt(anItem, foundIndex+1);
		foundItemRecord.enabled = true;
	}
}
