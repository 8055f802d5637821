/*
 * Starts a copy drag-and-drop from a TableView carrying its selected rows as text, one per line,
 * by passing the table and its selection to TreeRowDragHandler.startDrag.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.event.EventHandler;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

/**
 * Drag-detected handler of a TableView row, the counterpart of TreeRowDragHandler.
 */
class TableRowDragHandler implements EventHandler<MouseEvent> {
	private final TableView tableView;

	TableRowDragHandler(TableView tableView) {
		this.tableView = tableView;
	}

	@Override
	public void handle(MouseEvent event) {
		TreeRowDragHandler.startDrag(tableView, tableView.getSelectionModel().getSelectedItems(), event);
	}
}
