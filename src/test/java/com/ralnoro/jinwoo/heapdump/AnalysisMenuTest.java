/*
 * Drives two Analysis menu items on the running test app and checks the windows they open against
 * what DumpFixture put in the dump. Each test picks the menu item, waits for the window by its
 * title, then inspects and closes it inside TestApp.fx, so the scene graph is read on the FX
 * thread.
 */
package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javafx.scene.chart.PieChart;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The Analysis menu on the tab of the fixture dump.
 */
class AnalysisMenuTest {

	@Test
	void threadDumpShowsStatePieBesideThreadTree() throws Exception {
		TestApp.menu("Thread Dump");
		Stage stage = TestApp.window("Java Thread Dump");
		TestApp.fx(() -> {
			SplitPane split = (SplitPane) stage.getScene().getRoot();
			assertTrue(split.getItems().get(0) instanceof PieChart);
			TreeTableView<ThreadDump> threads = (TreeTableView<ThreadDump>) split.getItems().get(1);
			// The fixture thread is inside Thread.sleep when the heap is dumped, so its row must
			// show the timed waiting state of a sleep.
			assertTrue(threads.getRoot().getChildren().stream()
					.anyMatch(t -> DumpFixture.THREAD_NAME.equals(t.getValue().name)
							&& "TIMED_WAITING (sleep)".equals(t.getValue().getState())));
			stage.close();
			return null;
		});
	}

	@Test
	void systemInformationShowsTheDumpedProperties() throws Exception {
		TestApp.menu("System Information");
		Stage stage = TestApp.window("System Information");
		TestApp.fx(() -> {
			TableView<Map.Entry<String, String>> table = (TableView<Map.Entry<String, String>>) stage.getScene().getRoot()
					.getChildrenUnmodifiable().get(0);
			// The dump comes from a child JVM started from this JVM's java.home, so its
			// java.version equals this one's.
			assertTrue(table.getItems().stream().anyMatch(e -> e.getKey().equals("java.version")
					&& e.getValue().equals(System.getProperty("java.version"))));
			stage.close();
			return null;
		});
	}
}
