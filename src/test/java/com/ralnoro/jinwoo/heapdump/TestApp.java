package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Starts the program once for all tests as a user does: Main.main with the fixture dump on the
 * command line, and the license question answered Yes on its button.
 */
class TestApp {
	private static Main main;
	static Thread launcher;
	/** Whether the undecorated splash was showing when the license question came. */
	static boolean splashShown;

	/**
	 * Synchronized with the null check, so concurrent tests start the program only once and all
	 * get the same Main.
	 */
	static synchronized Main start() throws Exception {
		if (main == null) {
			File dump = DumpFixture.dump();
			// Forget an earlier run's answer, so the question is asked.
			Preferences.userNodeForPackage(Main.class).remove("version");
			// Main's static images start the toolkit: in this thread first, so that the polling
			// below does not race the launcher to it.
			Class.forName(Main.class.getName());
			launcher = new Thread(() -> Main.main(new String[] { dump.getAbsolutePath() }));
			// A daemon thread does not keep the JVM alive after the tests end, even while
			// Main.main has not returned.
			launcher.setDaemon(true);
			launcher.start();
			Stage license = window("License Agreement");
			// Read while the license question is still open, before the answer can change which
			// windows show.
			splashShown = fx(() -> Window.getWindows().stream()
					.anyMatch(w -> w instanceof Stage && w.isShowing() && ((Stage) w).getStyle() == StageStyle.UNDECORATED));
			answer(license, ButtonType.YES);
			// waitFor stops only on a non-null value, so a missing or empty tab pane gives null
			// rather than false.
			waitFor(() -> tabPane() != null && tabPane().getTabs().size() > 0 ? true : null);
			main = Main.main;
		}
		return main;
	}

	static TabPane tabPane() {
		return Main.main == null || Main.main.stage == null || Main.main.stage.getScene() == null ? null
				: (TabPane) Main.main.stage.getScene().lookup(".tab-pane");
	}

	/** The dump of the selected tab, as the Analysis menu reads it. */
	static HeapDump2 heapDump() throws Exception {
		start();
		return fx(() -> (HeapDump2) tabPane().getSelectionModel().getSelectedItem().getUserData());
	}

	/**
	 * Fires the main window's menu item with this text, as a click does. It returns at once, so
	 * an item that waits on a dialog does not block the test.
	 */
	static void menu(String text) throws Exception {
		start();
		MenuItem item = fx(() -> {
			for (Menu menu : ((MenuBar) Main.main.stage.getScene().lookup(".menu-bar")).getMenus()) {
				for (MenuItem i : menu.getItems()) {
					if (text.equals(i.getText())) {
						return i;
					}
				}
			}
			return null;
		});
		// An unknown text leaves item null, so this method reference throws NullPointerException.
		Platform.runLater(item::fire);
	}

	static <T> T fx(Callable<T> c) throws Exception {
		// On the FX thread c runs directly; queueing it and waiting would block that thread on
		// itself.
		if (Platform.isFxApplicationThread()) {
			return c.call();
		}
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// An exception from c comes wrapped in ExecutionException; a stalled FX thread gives
		// TimeoutException after 60 seconds.
		return task.get(60, TimeUnit.SECONDS);
	}

	/** Polls c on the FX thread until it gives a value. */
	static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			T t = null;
			try {
				// Only runLater's own IllegalStateException is caught, since one thrown by c
				// arrives wrapped and ends the wait.
				t = fx(c);
			} catch (IllegalStateException e) {
				// the toolkit is not up yet
			}
			if (t != null) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static void close(Stage stage) throws Exception {
		fx(() -> {
			stage.close();
			return null;
		});
	}

	/** Presses the button of a dialog's window. */
	static void answer(Stage dialog, ButtonType button) throws Exception {
		fx(() -> {
			((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(button)).fire();
			return null;
		});
	}

	/** Types text into a text input dialog's window and presses OK. */
	static void answer(Stage dialog, String text) throws Exception {
		fx(() -> {
			((TextField) dialog.getScene().lookup(".text-field")).setText(text);
			return null;
		});
		// Both calls queue on the FX thread in order, so OK fires after the text is set.
		answer(dialog, ButtonType.OK);
	}

	/** The showing windows now, to tell a window that opens later. */
	static List<Window> windows() throws Exception {
		return fx(() -> new ArrayList<>(Window.getWindows()));
	}

	/** A stage that is showing and was not among before. */
	static Stage newWindow(List<Window> before) throws Exception {
		return waitFor(() -> (Stage) Window.getWindows().stream()
				.filter(w -> w instanceof Stage && w.isShowing() && !before.contains(w)).findFirst().orElse(null));
	}

	/** A showing window whose title starts with title. */
	static Stage window(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null
						&& ((Stage) w).getTitle().startsWith(title)) {
					return (Stage) w;
				}
			}
			return null;
		});
	}
}
