/*
 * Listens for key events on a tree table and reacts only to Ctrl+C. On a match it reads the
 * table's currently selected items, joins their toString text into one string and replaces the
 * system clipboard contents with it. Any other key event is ignored.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.Iterator;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Copies the selected tree table rows to the system clipboard on Ctrl+C, one row per line.
 */
public class CopyHandler implements EventHandler<KeyEvent> {

	/**
	 * CONTROL_DOWN makes the shortcut match only with Ctrl pressed.
	 */
	KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
	/**
	 * Raw type, so any row value type is accepted; only its selection model is read.
	 */
	private TreeTableView table;

	public CopyHandler(@SuppressWarnings("rawtypes") TreeTableView table) {
		this.table = table;
	}

	@Override
	public void handle(KeyEvent keyEvent) {

		if (copyKeyCodeCombination.match(keyEvent)) {
			ClipboardContent content = new ClipboardContent();
			@SuppressWarnings("rawtypes")
			ObservableList selected = table.getSelectionModel().getSelectedItems();

			StringBuilder clipboardString = new StringBuilder();
			Iterator iterator = selected.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				// Every item, the last included, is followed by a newline, so two selected items
				// give "a\nb\n"; an empty selection puts an empty string on the clipboard.
				clipboardString.append(object.toString()).append('\n');
			}
			content.putString(clipboardString.toString());
			Clipboard.getSystemClipboard().setContent(content);
		}
	}


}
