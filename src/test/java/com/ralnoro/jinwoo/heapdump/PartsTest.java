package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import com.ralnoro.jinwoo.loader.Loader;

import org.junit.jupiter.api.Test;

/**
 * The parts that no window of the program shows: the older parser and its reader, the growable
 * arrays, the Swing table models, JavaObject's text and the update loader.
 */
class PartsTest {

	@Test
	void olderParserAndReaderWalkTheWholeDump() throws Exception {
		File dump = DumpFixture.dump();
		BufferedFileReader reader = new BufferedFileReader(dump.getAbsolutePath());
		HeapDump old = new HeapDump(dump);
		// both print a line a record
		PrintStream out = System.out;
		// Output is discarded and restored in finally, even if parsing throws.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			reader.read();
			old.parse(old.readHeader());
		} finally {
			System.setOut(out);
		}
		// The fixture dump uses 8-byte object identifiers.
		assertEquals(8, reader.idSize);
		// every node is stored with its class and both of its references (next and payload)
		Integer node = old.getClassIndexFromName(DumpFixture.FixtureNode.class.getName());
		long nodes = old.instanceClassIndexArray.keySet().stream()
				.filter(i -> node.equals(old.instanceClassIndexArray.get(i)) && ((int[]) old.referenceArray.get(i)).length == 2)
				.count();
		assertTrue(nodes >= DumpFixture.CHAIN_LENGTH - 1, "" + nodes);
		// object arrays keep their elements as references
		Integer objectArray = old.getClassIndexFromName("[Ljava.lang.Object;");
		assertTrue(old.instanceClassIndexArray.keySet().stream()
				.anyMatch(i -> objectArray.equals(old.instanceClassIndexArray.get(i)) && old.referenceArray.get(i) != null));
	}

	@Test
	void growableArraysKeepEachValueAtItsIndex() throws Exception {
		// With 25 values, index 21 lies past the first 20.
		DynamicArray chunked = new DynamicArray(10);
		for (int i = 0; i < 25; i++) {
			chunked.add(i);
		}
		assertEquals(21, chunked.getInt(21));
		// clear starts over at index 0
		chunked.clear();
		chunked.add(7);
		assertEquals(7, chunked.getInt(0));
		DynamicArrayMESSED list = new DynamicArrayMESSED();
		// Setting index 5 of an empty list leaves the unset index 0 reading null.
		list.set(5, 9L);
		assertEquals(9L, list.get(5));
		assertNull(list.get(0));
	}

	@Test
	void tableModelsAnnounceRevealedRowsAndTakeEmptyArrays() {
		ArrayTableModel ints = new ArrayTableModel(new int[3]);
		List<TableModelEvent> events = new ArrayList<>();
		ints.addTableModelListener(events::add);
		// Revealing one row of the three must fire an INSERT event.
		ints.addRow();
		assertEquals(1, ints.getRowCount());
		assertEquals(TableModelEvent.INSERT, events.get(0).getType());
		// The column class of an empty array is still answered, with no element to inspect.
		assertEquals(Object.class, new ArrayTableModel(new long[0]).getColumnClass(1));
		assertEquals(String.class, new ObjectArrayTableModel(new ArrayList<Long>()).getColumnClass(1));
	}

	@Test
	void javaObjectWithoutFieldsPrintsAnEmptyList() throws Exception {
		HeapDump2 d = TestApp.heapDump();
		long plain = (long) d.getField(d.getClassIndexFromName(DumpFixture.class.getName()), "plain");
		// The fixture's plain Object has no fields.
		assertEquals("[]", new JavaObject(d, plain).toString());
	}

	static boolean started;

	/** A program as Loader starts it, with the ID and VERSION of Main. */
	public static class Program {
		public static String ID = Main.ID;
		public static int VERSION = Main.VERSION;

		public Program(String[] args) {
			started = true;
		}
	}

	@Test
	void loaderStartsTheProgramWithoutTheUpdateServer() throws Exception {
		Loader.load(Program.class, new String[0]);
		assertTrue(started);
	}
}
