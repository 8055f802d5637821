package com.ralnoro.jinwoo.heapdump;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Drag-detected handler of a TreeTableView row: the drag carries the same text that Ctrl+C
 * copies, the toString of each selected row, one per line.
 */
class TreeRowDragHandler implements EventHandler<MouseEvent> {
	private final TreeTableView treeTableView;

	/**
	 * The tree itself becomes the drag source.
	 */
	TreeRowDragHandler(TreeTableView treeTableView) {
		this.treeTableView = treeTableView;
	}

	@Override
	public void handle(MouseEvent event) {
		startDrag(treeTableView, treeTableView.getSelectionModel().getSelectedItems(), event);
	}

	/**
	 * Shared by tree and table rows, since it needs only a Node and a list of selected items.
	 * Every line ends in '\n', the last one too, so an empty selection drags an empty string.
	 * JavaFX allows startDragAndDrop only inside a DRAG_DETECTED handler.
	 */
	static void startDrag(Node source, ObservableList<?> selected, MouseEvent event) {
		StringBuilder sb = new StringBuilder();
		for (Object object : selected) {
			sb.append(object.toString()).append('\n');
		}
		Dragboard db = source.startDragAndDrop(TransferMode.COPY);
		ClipboardContent content = new ClipboardContent();
		content.putString(sb.toString());
		db.setContent(content);
		// Consumed so that no other handler acts on the same drag detection.
		event.consume();
	}
}
