package boltzmann.gui;

import javax.swing.ComboBoxModel;

/**
 * 
 * Enablable in order to filter out items from the combo box
 *
 */
public interface EnablableComboBoxModel extends ComboBoxModel
{
	/**
	 * Adds the item back to the combo box if
	 * it is not already there
	 * @param anItem
	 */
	public void enableElement(Object anItem);
	
	/**
	 * Removes the item from the combo box
	 * @param anItem
	 */
	public void disableElement(Object anItem);
	
}
