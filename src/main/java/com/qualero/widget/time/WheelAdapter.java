package com.qualero.widget.time;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
	/**
	 * Returns items count
	 * @return the items count
	 */
	int getItemsCount();
	
	/**
	 * Returns item corresponding the specified index
	 * @param index the item index
	 * @return the item or null
	 */
	String getItem(int index);
	
	/**
	 * Returns maximum length of text item
	 * @return the maximum length of text item
	 */
	int getMaximumLength();	
}
