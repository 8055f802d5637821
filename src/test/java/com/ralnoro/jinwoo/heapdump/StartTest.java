package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The program's starts: Main with a dump on the command line, and HeapDump2's command line.
 */
class StartTest {

	@Test
	void mainOpensTheDumpNamedOnTheCommandLine() throws Exception {
		TestApp.start();
		assertEquals(Main.APP_NAME, TestApp.fx(() -> Main.main.stage.getTitle()));
		assertEquals(DumpFixture.dump().getAbsolutePath(),
				TestApp.fx(() -> TestApp.tabPane().getTabs().get(0).getText()));
	}

	@Test
	void heapDump2MainPrintsTheFigures() throws Exception {
		String path = DumpFixture.dump().getAbsolutePath();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			HeapDump2.main(new String[] { path });
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertTrue(printed.contains("File:" + path), printed);
		assertTrue(printed.contains("size:" + DumpFixture.dump().length()), printed);
		assertTrue(printed.contains("total read:" + DumpFixture.dump().length()), printed);
	}
}
