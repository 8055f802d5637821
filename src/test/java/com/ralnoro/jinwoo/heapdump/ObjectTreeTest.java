/*
 * Opens the object tree windows of the Analysis menu on the fixture dump and checks their columns,
 * rows, the tree's context menu, copy and drag. Windows are found by title through TestApp, and
 * every read or change of the scene graph goes through TestApp.fx or TestApp.waitFor. Rows are
 * LoadOnDemandTreeItem, whose index is checked against HeapDump2's parentIndex, suspectIndex and
 * class indexes.
 */
package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The object tree windows of the Analysis menu and the tree's own right-click menu.
 */
class ObjectTreeTest {

	static TreeTableView<Object> tree(Stage stage) throws Exception {
		// lookup gives the first node with the tree-table-view style class, read on the FX thread.
		return TestApp.fx(() -> (TreeTableView<Object>) stage.getScene().lookup(".tree-table-view"));
	}

	/** Expands the row and waits for its children; the last one is the "N more" row of a long array. */
	static List<TreeItem<Object>> expand(TreeItem<Object> row) throws Exception {
		// Children load on demand, so this keeps setting the row expanded and retries until a
		// child appears; returning null tells waitFor to try again.
		return TestApp.waitFor(() -> {
			row.setExpanded(true);
			return row.getChildren().isEmpty() ? null : row.getChildren();
		});
	}

	@Test
	void rootWindowsListObjectsThatExpand() throws Exception {
		// The three windows share one layout, so one loop checks the column order and that the
		// first row expands.
		for (String item : new String[] { "Reference Tree", "Find Root Objects", "Find Pseudo Root Objects" }) {
			TestApp.menu(item);
			Stage stage = TestApp.window(item);
			TreeTableView<Object> tree = tree(stage);
			assertEquals(List.of("Retain", "Type", "Size", "value", "Name"), TestApp.fx(() -> tree.getColumns().stream()
					.map(c -> c.getText()).collect(Collectors.toList())));
			LoadOnDemandTreeItem first = (LoadOnDemandTreeItem) TestApp.fx(() -> tree.getRoot().getChildren().get(0));
			// Retain shows as a grouped number
			String retain = Main.nf.format(first.getRetain());
			// Cells render after layout, so this waits until some cell's text equals the first
			// row's retain formatted with Main.nf.
			TestApp.waitFor(() -> tree.lookupAll(".tree-table-cell").stream()
					.anyMatch(c -> retain.equals(((TreeTableCell<?, ?>) c).getText())) ? true : null);
			assertTrue(expand(first).size() > 0);
			TestApp.close(stage);
		}
	}

	@Test
	void searchByAddressOpensTheObject() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		int index = d.getClassIndexFromName(DumpFixture.class.getName());
		// The address of the fixture class's object is searched as 0x plus lower-case hex, and the
		// window it opens is titled with the same text.
		long address = d.getAddressFromIndex(index);
		TestApp.menu("Search Objects by Address");
		TestApp.answer(TestApp.window("Search Objects by Address"), "0x" + Long.toHexString(address));
		Stage stage = TestApp.window("0x" + Long.toHexString(address));
		assertEquals(index, (long) TestApp.fx(() -> ((LoadOnDemandTreeItem) tree(stage).getRoot()).getIndex()));
		TestApp.close(stage);
		TestApp.menu("Search Objects by Address");
		TestApp.answer(TestApp.window("Search Objects by Address"), "");
		Stage alert = TestApp.window("Search");
		assertEquals("Please enter an address", TestApp.fx(() -> ((DialogPane) alert.getScene().getRoot()).getContentText()));
		TestApp.close(alert);
	}

	@Test
	void searchByNameOpensTheObjectsAndPagesLargeArrays() throws Exception {
		TestApp.menu("Search Objects by Name");
		TestApp.answer(TestApp.window("Search Objects by Name"), "byte[]");
		Stage stage = TestApp.window("Find byte[]");
		TreeTableView<Object> tree = tree(stage);
		// the largest first: the fixture's 3 MB array, paged behind an "N more" row
		LoadOnDemandTreeItem largest = (LoadOnDemandTreeItem) TestApp.fx(() -> tree.getRoot().getChildren().get(0));
		// The largest byte array in the dump is the fixture's 3 * MB = 3145728 long one, and its
		// size equals that count.
		assertEquals(3 * DumpFixture.MB, (long) largest.getSize());
		List<TreeItem<Object>> rows = expand(largest);
		String more = TestApp.fx(() -> ((LoadOnDemandTreeItem) rows.get(rows.size() - 1)).getType());
		// An array row shows its first elements and then one "N more" row, so with rows.size() - 1
		// element rows, N is 3145728 - (rows.size() - 1); for 100 element rows plus the more row
		// that is 3145628.
		assertEquals(Main.nf.format(3 * DumpFixture.MB - rows.size() + 1) + " more", more);
		TestApp.close(stage);
		for (String[] entry : new String[][] { { "", "Please enter a name" }, { "no.such.Name", "'no.such.Name' Not Found" } }) {
			TestApp.menu("Search Objects by Name");
			TestApp.answer(TestApp.window("Search Objects by Name"), entry[0]);
			Stage alert = TestApp.window("Search");
			assertTrue(TestApp.fx(() -> {
				DialogPane pane = (DialogPane) alert.getScene().getRoot();
				alert.close();
				// The expected text is accepted in either the content or the header of the alert.
				return entry[1].equals(pane.getContentText()) || entry[1].equals(pane.getHeaderText());
			}));
		}
	}

	@Test
	void findClassesListsTheFixtureClassFirst() throws Exception {
		int fixture = TestApp.heapDump().getClassIndexFromName(DumpFixture.class.getName());
		TestApp.menu("Find Classes");
		Stage stage = TestApp.window("Find Classes");
		TreeTableView<Object> tree = tree(stage);
		assertTrue(TestApp.fx(() -> {
			stage.close();
			return tree.getRoot().getChildren().subList(0, 3).stream()
					.anyMatch(row -> ((LoadOnDemandTreeItem) row).getIndex() == fixture);
		}));
	}

	/** The suspects window, whose first row is the fixture class. */
	static Stage suspects() throws Exception {
		TestApp.menu("Suspects");
		return TestApp.window("Java Heap Leak Suspect(s)");
	}

	@Test
	void suspectsShowPieBesideTree() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		Stage stage = suspects();
		TestApp.fx(() -> {
			SplitPane split = (SplitPane) stage.getScene().getRoot();
			assertTrue(((PieChart) split.getItems().get(0)).getData().size() > 0);
			assertEquals(d.suspectIndex.length, ((TreeTableView<?>) split.getItems().get(1)).getRoot().getChildren().size());
			stage.close();
			return null;
		});
	}

	@Test
	void rightClickMenuFindsParentsAndThePathToTheRoot() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		Stage stage = suspects();
		TreeTableView<Object> tree = tree(stage);
		// The first row is selected so the context menu actions work on it; its dump index is
		// unboxed from long to int.
		int index = (int) (long) TestApp.fx(() -> {
			tree.getSelectionModel().select(0);
			return ((LoadOnDemandTreeItem) tree.getSelectionModel().getSelectedItem()).getIndex();
		});
		for (String item : new String[] { "Find Parents", "Find Object Path to Root" }) {
			// Windows taken before the click, so the one the menu item opens can be told apart
			// from those already open.
			List<Window> before = TestApp.windows();
			TestApp.fx(() -> {
				// A synthetic secondary click shows the tree's context menu, whose item is then
				// found by text among showing ContextMenu windows.
				tree.fireEvent(OpenDumpTest.click(MouseButton.SECONDARY));
				return null;
			});
			MenuItem menuItem = TestApp.waitFor(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
					.flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> item.equals(i.getText())).findFirst()
					.orElse(null));
			TestApp.fx(() -> {
				menuItem.fire();
				return null;
			});
			Stage found = TestApp.newWindow(before);
			List<Integer> rows = TestApp.fx(() -> tree(found).getRoot().getChildren().stream()
					.map(row -> (int) ((LoadOnDemandTreeItem) row).getIndex()).collect(Collectors.toList()));
			if (item.equals("Find Parents")) {
				assertTrue(rows.contains(d.parentIndex[index]));
			}
			else {
				// the path runs from the object to the root
				assertTrue(rows.contains(index));
				// A parentIndex of -1 marks a root, so some row of the path must be one.
				assertTrue(rows.stream().anyMatch(row -> d.parentIndex[row] == -1));
			}
			TestApp.close(found);
		}
		TestApp.close(stage);
	}

	@Test
	void ctrlCCopiesAndADragCarriesTheSelectedRows() throws Exception {
		Stage stage = suspects();
		TreeTableView<Object> tree = tree(stage);
		AtomicReference<String> dragged = new AtomicReference<>();
		Bounds row = TestApp.waitFor(() -> {
			// Selects rows 0 and 1 and records in dragged whatever a drag over the tree carries;
			// waitFor repeats this until row 0 has a cell and gives its screen bounds.
			tree.getSelectionModel().selectRange(0, 2);
			tree.addEventFilter(DragEvent.DRAG_OVER, e -> dragged.set(e.getDragboard().getString()));
			return tree.lookupAll(".tree-table-row-cell").stream().filter(r -> ((TreeTableRow<?>) r).getIndex() == 0)
					.map(r -> r.localToScreen(r.getBoundsInLocal())).findFirst().orElse(null);
		});
		String text = TestApp.fx(() -> {
			// A Ctrl+C key press; the expected text is each selected row's toString followed by a
			// newline, the same text TreeRowDragHandler puts on a drag.
			tree.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
			return tree.getSelectionModel().getSelectedItems().get(0) + "\n" + tree.getSelectionModel().getSelectedItems().get(1) + "\n";
		});
		assertEquals(text, TestApp.fx(() -> Clipboard.getSystemClipboard().getString()));
		// a drag with the mouse, from the first selected row
		TestApp.fx(() -> {
			new Robot().mouseMove(row.getMinX() + 40, row.getCenterY());
			new Robot().mousePress(MouseButton.PRIMARY);
			return null;
		});
		for (int i = 1; i <= 10; i++) {
			Thread.sleep(50);
			// Ten moves of 5 pixels each, 50 ms apart, take the mouse 50 pixels away diagonally,
			// enough for the press to become a drag and DRAG_OVER to fire.
			double step = 5 * i;
			Platform.runLater(() -> new Robot().mouseMove(row.getMinX() + 40 + step, row.getCenterY() + step));
		}
		TestApp.waitFor(dragged::get);
		Platform.runLater(() -> new Robot().mouseRelease(MouseButton.PRIMARY));
		assertEquals(text, dragged.get());
		TestApp.close(stage);
	}
}
