/*
 * Opens the fixture dump through Main.parseFile and checks the progress window, its Cancel button
 * and the tab the parse adds, or does not add when cancelled. The progress window is the first
 * window that did not exist before parseFile, found on the FX thread in the same turn as the call.
 * The last test drives the suspects pie on the first tab.
 */
package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Opening a dump: the progress window, its Cancel button, and the tab it ends in.
 */
class OpenDumpTest {

	/**
	 * Opens the fixture dump as every way of opening does and gives its progress window, after a
	 * click on its Cancel button when cancel is set: in the same FX turn, before the parse can end.
	 */
	static Stage open(boolean cancel) throws Exception {
		TestApp.start();
		return TestApp.fx(() -> {
			List<Window> before = new ArrayList<>(Window.getWindows());
			Main.main.parseFile(DumpFixture.dump());
			Stage progress = (Stage) Window.getWindows().stream().filter(w -> !before.contains(w)).findFirst().orElseThrow();
			if (cancel) {
				cancel(progress).fire();
			}
			return progress;
		});
	}

	static Button cancel(Stage progress) {
		// The first node with the button style class in the progress window is taken as its Cancel
		// button.
		return (Button) progress.getScene().getRoot().lookup(".button");
	}

	@Test
	void progressWithCancelThenANewTab() throws Exception {
		int tabs = TestApp.fx(() -> TestApp.tabPane().getTabs().size());
		Stage progress = open(false);
		assertEquals(DumpFixture.dump().getAbsolutePath(), progress.getTitle());
		assertEquals("Cancel", TestApp.fx(() -> cancel(progress).getText()));
		// The parse ends with exactly one more tab than before and a hidden progress window.
		TestApp.waitFor(() -> TestApp.tabPane().getTabs().size() == tabs + 1 ? true : null);
		assertFalse(TestApp.fx(progress::isShowing));
	}

	@Test
	void cancelHidesTheProgressAndLeavesNoTab() throws Exception {
		int tabs = TestApp.fx(() -> TestApp.tabPane().getTabs().size());
		Stage progress = open(true);
		assertFalse(TestApp.fx(progress::isShowing));
		// longer than the parse takes
		Thread.sleep(5000);
		assertEquals(tabs, (int) TestApp.fx(() -> TestApp.tabPane().getTabs().size()));
	}

	@Test
	void tabShowsInformationBesideTheSuspectsPieThatDrillsDown() throws Exception {
		TestApp.start();
		// Index of the fixture class, which each pie slice node carries as user data.
		int fixture = TestApp.heapDump().getClassIndexFromName(DumpFixture.class.getName());
		TestApp.fx(() -> {
			Tab tab = TestApp.tabPane().getTabs().get(0);
			SplitPane split = (SplitPane) tab.getContent();
			assertEquals(List.of("Java Heap Dump Information", "Virtual Machine Information", "Java Thread List"),
					((Accordion) split.getItems().get(0)).getPanes().stream().map(TitledPane::getText).collect(Collectors.toList()));
			SplitPane suspects = (SplitPane) split.getItems().get(1);
			assertTrue(suspects.getItems().get(1) instanceof TreeTableView);
			PieChart chart = (PieChart) suspects.getItems().get(0);
			Node slice = chart.getData().stream().map(PieChart.Data::getNode)
					.filter(n -> Integer.valueOf(fixture).equals(n.getUserData())).findFirst().orElseThrow();
			// A primary click on the fixture slice retitles the chart to the suspects in that
			// class, and a secondary click on the chart returns it to the top-level title.
			slice.fireEvent(click(MouseButton.PRIMARY));
			assertTrue(chart.getTitle().startsWith("Java Heap Leak Suspects in "), chart.getTitle());
			chart.fireEvent(click(MouseButton.SECONDARY));
			assertEquals("Java Heap Leak Suspects", chart.getTitle());
			return null;
		});
	}

	static MouseEvent click(MouseButton button) {
		// A MOUSE_CLICKED at (1, 1) with a click count of one and no modifier keys, whose primary
		// or secondary button-down flag follows the given button, not marked synthesized or a
		// popup trigger, still since press and with no pick result.
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, 1, false, false, false, false,
				button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null);
	}
}
