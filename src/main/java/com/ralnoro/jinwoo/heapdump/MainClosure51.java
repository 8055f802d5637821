package com.ralnoro.jinwoo.heapdump;

import javafx.event.EventHandler;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

/**
 * Drag-detected handler of a TableView row, the counterpart of MainClosure23.
 */
class MainClosure51 implements EventHandler<MouseEvent> {
	private final TableView tableView;

	MainClosure51(TableView tableView) {
		this.tableView = tableView;
	}

	@Override
	public void handle(MouseEvent event) {
		MainClosure23.startDrag(tableView, tableView.getSelectionModel().getSelectedItems(), event);
	}
}
