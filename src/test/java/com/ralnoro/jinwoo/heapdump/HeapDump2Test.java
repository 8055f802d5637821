/*
 * Checks HeapDump2's figures on the fixture dump: the summary counts, the heap size, the nesting
 * of leak suspects and the reading of a float field. The first test runs a Parser itself on a new
 * thread and blocks on its result; the others take the dump TestApp.heapDump has already opened.
 */
package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The parser on the fixture dump, opened as Main.parse opens a file.
 */
class HeapDump2Test {

	static int number(Map<String, String> summary, String key) throws Exception {
		// The summary holds its numbers as text formatted with HeapDump2.numberFormat, so they are
		// parsed back with the same format.
		return HeapDump2.numberFormat.parse(summary.get(key)).intValue();
	}

	@Test
	void summaryCountsClassesInstancesAndThreads() throws Exception {
		TestApp.start();
		Parser task = new Parser(DumpFixture.dump(), TestApp.fx(Stage::new));
		new Thread(task).start();
		HeapDump2 d = task.get();
		d.systemProperties = d.getSystemProperties();
		Map<String, String> summary = d.getSummaryProperties();
		assertTrue(number(summary, "Classes") > 100, summary.toString());
		// The 4000-node chain alone adds CHAIN_LENGTH instances and as many 1024-byte payload
		// arrays, so both counts must exceed it.
		assertTrue(number(summary, "Instances") > DumpFixture.CHAIN_LENGTH, summary.toString());
		assertTrue(number(summary, "Primitive Arrays") > DumpFixture.CHAIN_LENGTH, summary.toString());
		assertTrue(number(summary, "Threads") >= 2, summary.toString());
	}

	@Test
	void heapSizeIsWhatTheRootsRetain() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		long retained = 0;
		for (int root : d.rootIndex) {
			retained += d.retained[root];
		}
		assertEquals(retained, d.heapSize);
	}

	@Test
	void suspectsAreListedOnceUnderTheirNearestSuspectAncestor() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		assertEquals(d.suspectIndex.length, Arrays.stream(d.suspectIndex).distinct().count());
		assertTrue(d.suspectIndex.length >= 3);
		for (int suspect : d.suspectIndex) {
			Integer nearest = null;
			// Walks up parentIndex from the suspect and stops at the first ancestor that has a
			// suspect tree node, or at -1 above the root, leaving nearest null.
			for (int p = d.parentIndex[suspect]; p != -1 && nearest == null; p = d.parentIndex[p]) {
				nearest = d.suspectTreeNodeMap.containsKey(p) ? p : null;
			}
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) d.suspectTreeNodeMap.get(suspect).getParent();
			assertEquals(nearest, parent.getUserObject());
		}
	}

	@Test
	void floatFieldShowsItsValue() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		long map = (long) d.getField(d.getClassIndexFromName(DumpFixture.class.getName()), "map");
		ArrayList<FieldDump> fields = (ArrayList<FieldDump>) d.getContent(map);
		FieldDump loadFactor = fields.stream().filter(f -> f.getFieldName().equals("loadFactor")).findFirst().orElseThrow();
		assertEquals(0.75f, loadFactor.getFieldValue());
	}
}
