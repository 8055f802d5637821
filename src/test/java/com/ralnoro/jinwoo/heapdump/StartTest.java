/*
 * Checks how the program starts: in the shared test app, with splash, stored version, title, icon,
 * menus and the dump tab; in a child JVM, where No to the license question must end the process
 * with status 0; and through HeapDump2.main, whose printed figures must cover the whole file.
 */
package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;

import com.ralnoro.jinwoo.loader.Loader;

import org.junit.jupiter.api.Test;

/**
 * The program's starts: Main with a dump on the command line, the license question, and
 * HeapDump2's command line.
 */
class StartTest {

	@Test
	void splashThenLicenseThenMainWindowWithTheDumpNamedOnTheCommandLine() throws Exception {
		TestApp.start();
		assertTrue(TestApp.splashShown);
		// Starting stores Loader.getVersion(Main.VERSION) under the key version in the user
		// preferences node of Main's package.
		assertEquals(Loader.getVersion(Main.VERSION), Preferences.userNodeForPackage(Main.class).get("version", null));
		assertEquals(Main.APP_NAME, TestApp.fx(() -> Main.main.stage.getTitle()));
		assertFalse(TestApp.fx(() -> Main.main.stage.getIcons().isEmpty()));
		assertEquals(List.of("File", "Analysis", "Help"), TestApp.fx(() -> ((MenuBar) Main.main.stage.getScene().lookup(".menu-bar"))
				.getMenus().stream().map(Menu::getText).collect(Collectors.toList())));
		assertEquals(DumpFixture.dump().getAbsolutePath(),
				TestApp.fx(() -> TestApp.tabPane().getTabs().get(0).getText()));
	}

	/** Runs in its own JVM, since No ends the process. */
	public static void main(String[] args) throws Exception {
		// Loads Main's class, running its static initialisers, before the answering thread starts
		// waiting for the license window.
		Class.forName(Main.class.getName());
		Thread no = new Thread(() -> {
			try {
				TestApp.answer(TestApp.window("License Agreement"), ButtonType.NO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so this thread cannot keep the child JVM alive on its own.
		no.setDaemon(true);
		no.start();
		Main.main(new String[0]);
	}

	@Test
	void noToTheLicenseEndsTheProgram() throws Exception {
		File prefs = Files.createTempDirectory("prefs").toFile();
		// Points the child's user preferences at a fresh temporary directory instead of this
		// JVM's.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.util.prefs.userRoot=" + prefs, "-cp", System.getProperty("java.class.path"), StartTest.class.getName())
				.inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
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
		// Both the file size and the total of bytes read must equal the dump's length, so the
		// parse went through every byte.
		assertTrue(printed.contains("total read:" + DumpFixture.dump().length()), printed);
	}
}
