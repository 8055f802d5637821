package com.ralnoro.jinwoo.heapdump;

import javafx.scene.control.TreeTableCell;

/**
 * Cell of the Size column of the object tree: the value as a grouped number, nothing when empty.
 */
class SizeCell extends TreeTableCell<Object, Long> {
	@Override
	protected void updateItem(Long item, boolean empty) {
		// Call the parent first so the cell's empty state is set before the text.
		super.updateItem(item, empty);
		// Clearing the text on empty or null keeps a reused cell from showing an old number.
		setText(empty || item == null ? null : Main.nf.format(item));
	}
}
