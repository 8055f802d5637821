/*
 * Builds and runs the JavaFX desktop front end of a Java heap dump analyzer, with a parallel Swing
 * start path in the same class. A dump file arrives through the File menu, drag and drop, or the
 * launch arguments. parseFile hands it to a background Parser task behind a progress window, and
 * on success the resulting HeapDump2 becomes the user data of a new tab. The Analysis menu actions
 * read the selected tab's user data, so the tab selection decides which dump a window describes.
 * Object views are LODTreeTableView tables rooted in a LoadOnDemandTreeItem and sorted by retained
 * size, thread views are ThreadDump tree tables, and leak suspects are drawn as a drill-down pie
 * chart over a DefaultMutableTreeNode tree.
 */
package com.ralnoro.jinwoo.heapdump;

import com.ralnoro.jinwoo.heapdump.ui.LODTreeTableView;
import com.ralnoro.jinwoo.loader.Loader;
import com.ralnoro.jinwoo.util.DisplayException;
import com.ralnoro.jinwoo.util.HyperLinkLabel;
import com.ralnoro.jinwoo.util.QuickSort;
import com.ralnoro.jinwoo.util.Web;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeSortMode;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.script.ScriptException;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Application subclass. The JavaFX launcher creates it through the no-argument constructor, so
 * initialize and any stored launch arguments are handled before start builds the main window.
 */
public class Main extends Application {
	/**
	 * Loaded once when the class initializes and shared by every window as its icon. The about
	 * dialog also uses imageView as its graphic, and a Node can have only one parent at a time, so
	 * that shared node appears in one dialog at a time.
	 */
	static Image img = new Image(SplashScreenPreloader.class.getResourceAsStream("/images/SASLogo.gif"));
	static ImageView imageView = new ImageView(img);
	/**
	 * Shared locale-default number formatter. The pie chart labels below create their own
	 * NumberFormat instances instead of using this one.
	 */
	public static NumberFormat nf = NumberFormat.getInstance();
	private static int numberOfColumn = 5;
	private static final String openFileTitle = "Please select a Java heap dump file (hprof binary format)";
	public static String ID = "61370";
	/**
	 * Passed to Loader.getVersion to produce the string that is stored under keyVersion and
	 * compared on each start. A mismatch brings the license prompt back.
	 */
	public static int VERSION = 101;
	public static String lineSeparator = System.lineSeparator();
	public static String fileSeparator = System.getProperty("file.separator");
	/**
	 * One chooser is reused across openFile calls, so it keeps the last directory between
	 * openings.
	 */
	final JFileChooser fc = new JFileChooser();
	private static final String LOG_FILE_NAME = "shd.log";
	/**
	 * setupLogger attaches a file handler to this logger. Until then only the default handlers
	 * apply.
	 */
	public static final Logger logger = Logger.getLogger(Main.class.getName());
	final static int borderInset = 10;
	static String[] columnNames = {"Chart Name", "Color"};
	private static final String keyVersion = "version";
	public static final String version = "1.0.1";
	/**
	 * Read once when the class loads; used to size Swing dialogs at half the screen.
	 */
	public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * Index 0 is the accept choice. showOptionDialog returns the chosen index, so accepting yields
	 * 0, which equals JOptionPane.YES_OPTION.
	 */
	private final static Object[] licenseOptions = {"I accept the License Agreement", "I do not accept the License Agreement"};
	public static final String COPYRIGHT = "Copyright \u00A9 2017 Example Software Corp.\n1 Example Avenue, Sampletown, 00000.\nAll rights reserved.";
	public static final String APP_NAME = "Example\u00AE Heap Dump Diagnostic Tool";
	private static final String COLOR_KEY = "color";
	private JFrame frmAppname;

	/**
	 * Each column name pairs with the class at the same position in exhaustionTableColumnTypes.
	 * Both arrays hold seven entries, and the performance pair below holds six.
	 */
	final static String[] exhaustionTableColumnNames = { "Timestamp", "Before (byte)", "After (byte)", "Total (byte)", "Time (ms)", "Generation", "Occupancy(%)" };
	final static Class[] exhaustionTableColumnTypes = { Date.class, Long.class, Long.class, Long.class, Long.class, String.class, Float.class };
	final static String[] performanceTableColumnNames = { "Timestamp", "Before (byte)", "After (byte)", "Total (byte)", "Time (ms)", "Overhead(%)" };
	final static Class[] performanceTableColumnTypes = { Date.class, Long.class, Long.class, Long.class, Long.class, Float.class };
	/**
	 * Caps the number of suspect slices in createPieChartOLD. With 25 suspects, only the first 10
	 * get slices and the rest of the heap falls into Other.
	 */
	private static final int MAX_SUSPECTS = 10;
	
	/**
	 * Swing drag-and-drop handler. It accepts dropped file lists and sends each file through
	 * process, which parses it on a SwingWorker thread.
	 */
	private TransferHandler handler = new TransferHandler() {
		// Accepts only file lists whose source allows copying, then forces the drop action to
		// COPY. COPY is bit 1, so a source offering COPY_OR_MOVE (3) passes because 3 & 1 == 1,
		// while MOVE alone (2) fails.
		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {
			if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return false;
			}
			boolean copySupported = (COPY & support.getSourceDropActions()) == COPY;
			if (!copySupported) {
				return false;
			}
			support.setDropAction(COPY);
			return true;
		}

		// Repeats the canImport check before reading the list. If reading the list fails with a
		// flavor or IO error, no file is processed and false is returned.
		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			Transferable t = support.getTransferable();
			try {
				List<File> l =  (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				for (File f : l) {
					process(f);
				}
				return true;
			} catch (UnsupportedFlavorException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
	};
	private TabPane tabPane;
	private JTabbedPane tabbedPane;
	private Preferences prefs;
	private long latencyThreshold = 200;
	private float latencyOverhead = 20000.0f;

	Stage stage;
	/**
	 * Set by initialize to the most recently constructed instance. It is public static, so it can
	 * be reached without a reference to that instance.
	 */
	public static Main main; 
	/**
	 * Launch arguments stored by setArgs before launch. The constructor reads them, so they must
	 * be set before the instance is created.
	 */
	private static String[] command = null;

	public static void main2(String[] args) {}

	/**
	 * Shows the license text from /res/EULA.txt in a modal JavaFX dialog and ends the process when
	 * the answer is anything but YES. If the resource is missing, the reader constructor throws,
	 * the trace is printed and the method returns without asking.
	 */
	public void showLicense() {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("License Agreement");
		DialogPane dialogPane = dialog.getDialogPane();
		dialogPane.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
		InputStream input = getClass().getResourceAsStream("/res/EULA.txt");
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(input));
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		// readLine strips line endings, so each line gets a '\n' back. A read error keeps the text
		// read so far and still shows the dialog.
		StringBuffer sb = new StringBuffer();
		String s;
		try {
			while ((s = br.readLine())!= null) {
				sb.append(s);
				sb.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		dialogPane.setContentText("Do you accept the License Agreement?");
		// Application-modal, so no other window of this application takes input until the user
		// answers.
		dialog.initModality(Modality.APPLICATION_MODAL);  
		TextArea textArea = new TextArea(sb.toString());
		textArea.setEditable(false);
		textArea.setWrapText(true);
		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		// Lets the text area grow in both directions to fill the dialog's expandable region.
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);
		textArea.setMaxWidth(Double.MAX_VALUE);
		// Show the license text as expandable content of the dialog pane.
		dialogPane.setExpanded(true);
		dialogPane.setExpandableContent(textArea);
		// showAndWait blocks until the dialog closes. filter keeps only answers that are not YES,
		// and ifPresent exits on those; an empty result passes through and the method returns.
		dialog.showAndWait().filter(response ->response != ButtonType.YES).ifPresent(response->System.exit(0));
		return;
	}
	
	/**
	 * Loads a classpath text resource into a read-only, word-wrapping area sized at half the
	 * screen, for example 960 by 540 on a 1920 by 1080 screen.
	 */
	protected JScrollPane getJScrollPaneFile(String path) {
		JTextArea textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
	    JScrollPane scrollPane = new JScrollPane(textArea);
	    scrollPane.setPreferredSize(new Dimension((int)(screenSize.getWidth() / 2), (int)(screenSize.getHeight() / 2)));
	    InputStream input = this.getClass().getResourceAsStream(path);
		BufferedReader br = new BufferedReader(new InputStreamReader(input));
	    try {
	        // read replaces the area's document with the stream's text. An IOException is shown
	        // against frmAppname instead of being thrown.
	        textArea.read( br, null );
	        br.close();
	    } catch (IOException e ) {
	    	DisplayException.show(e, frmAppname);
	    }
	    return scrollPane;
	}
	/**
	 * Returns true only for the accept choice at index 0. The decline choice (1) and closing the
	 * dialog (CLOSED_OPTION, -1) both return false.
	 */
	private boolean challengeEULA() {
		int result = JOptionPane.showOptionDialog(frmAppname, 
				getJScrollPaneFile("/res/EULA.txt"),
				"License Agreement of " + APP_NAME + " Version " + Loader.getVersion(VERSION), 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.PLAIN_MESSAGE, 
				null,
				licenseOptions, 
				licenseOptions[0]);
		if (result == JOptionPane.YES_OPTION) {
			return true;
		}                      
		return false;
	}
	/**
	 * Swing start path. It checks the stored version, asks for license acceptance when the version
	 * differs, then sets up logging and builds a maximized frame on the event dispatch thread.
	 */
	public void startApplication(String[] args) {
		Preferences prefs = Preferences.userNodeForPackage( getClass());
		String v = prefs.get(keyVersion, null);
		// A first run has no stored value (null) and also prompts. Only an exact match with the
		// current version string skips the dialog.
		if (v == null || !v.equals(Loader.getVersion(VERSION))) {
			boolean agreed = challengeEULA();
			// The version is stored and flushed only after acceptance, so a decline exits at once
			// and the prompt returns on the next run.
			if (agreed) {
				prefs.put(keyVersion, Loader.getVersion(VERSION));
				try {
					prefs.flush();
				} catch (BackingStoreException e1) {
					DisplayException.show(e1, frmAppname);
				}
			}
			else {
				System.exit(0);
			}
		}
		setupLogger();
		// The Swing window is built later on the event dispatch thread through invokeLater.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Picks Nimbus when it is installed and clears four tab-area background
					// painters. Without Nimbus, the default look and feel stays and the painter
					// keys are left alone.
					for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(info.getName())) {
							UIManager.setLookAndFeel(info.getClassName());
							UIManager.getLookAndFeelDefaults().put("TabbedPane:TabbedPaneTabArea[Disabled].backgroundPainter", null);
							UIManager.getLookAndFeelDefaults().put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", null);
							UIManager.getLookAndFeelDefaults().put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", null);
							UIManager.getLookAndFeelDefaults().put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", null);
							break;
						}
					}
					// Constructing Main runs initialize. When acceptance was stored above, its own
					// version check finds the matching value and does not ask again.
					Main window = new Main();
					// OR-ing in MAXIMIZED_BOTH keeps any other state bits already set on the
					// frame.
					window.frmAppname.setExtendedState(window.frmAppname.getExtendedState()|JFrame.MAXIMIZED_BOTH );
					window.frmAppname.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Attaches a FileHandler that writes plain-text records to shd.log in the working directory.
	 * Each call adds one more handler to the same logger. If the file cannot be opened, the trace
	 * is printed and no file handler is added.
	 */
	public static void setupLogger() {
		FileHandler fileTxt;
		SimpleFormatter formatterTxt;
		try {
            fileTxt = new FileHandler(LOG_FILE_NAME);
            formatterTxt = new SimpleFormatter();
            fileTxt.setFormatter(formatterTxt);
            logger.addHandler(fileTxt);
 		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs parseFile on a SwingWorker background thread so the Swing thread stays free. done is
	 * empty, so any failure is handled inside parseFile itself.
	 */
	protected void process(final File file) {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				parseFile(file);
				return null;
			}
			@Override
			protected void done() {
			}
		};
        worker.execute();
	}

	/**
	 * Runs initialize, then parses any files given at launch. setArgs runs before launch, so
	 * command already holds the main arguments when the launcher builds this instance.
	 */
	public Main() {
		initialize();
		if (command != null) {
			parse(command);
		}
	}

	/**
	 * Each argument is taken as a file path. A missing or unreadable file gets an error dialog and
	 * is skipped, and the remaining arguments are still processed.
	 */
	public void parse(String[] args) {
		for (String s : args) {
			File file = new File(s);
			if (file == null) {
				continue;
			}
			if (!file.exists()) {
				JOptionPane.showMessageDialog(frmAppname, "Cannot find " +  file.getAbsolutePath(), "Java Heap Dump Analysis", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			if (!file.canRead()) {
				JOptionPane.showMessageDialog(frmAppname, "Cannot read " +  file.getAbsolutePath(), "Java Heap Dump Analysis", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			parseFile(file);
		}
	}

	/**
	 * Publishes this instance in main, loads preferences, calls Loader.fetch with any exception
	 * ignored, runs the version-gated license dialog and creates the Swing tab pane.
	 */
	private void initialize() {
		main = this;
		prefs = Preferences.userNodeForPackage( getClass());
		try {
			Loader.fetch(Main.class);
		} catch (Exception e) {
		}
		
		String v = prefs.get(keyVersion, null);
		
		// Same version gate as startApplication, but using the JavaFX dialog. showLicense exits on
		// refusal, so the put below runs after acceptance or when the dialog gave no result.
		if (v == null || !v.equals(Loader.getVersion(VERSION))) {
			showLicense();
			prefs.put(keyVersion, Loader.getVersion(VERSION));
			try {
				prefs.flush();
			} catch (BackingStoreException e1) {
				e1.printStackTrace();
			}
		}

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	}

	/**
	 * Asks for an address in 0x/0X hexadecimal or plain decimal and prints the parsed value;
	 * '0x1F' and '31' both give 31. Bad input, or a cancelled dialog that returns null, ends in
	 * the catch and returns.
	 */
	protected void inspection() {
		String text = JOptionPane.showInputDialog(frmAppname, "Object Address");
		long address;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				address = Long.parseLong(text.substring(2), 16);
			}
			else {
				address = Long.parseLong(text);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Address:" + address);
	}

	/**
	 * Swing about box. The HTML body takes its font family, weight and size from a plain JLabel so
	 * the editor text matches the surrounding dialog.
	 */
	protected void showAbout() {
		JLabel label = new JLabel();
		Font font = label.getFont();
		// create some css from the label's font
		StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
		style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
		style.append("font-size:" + font.getSize() + "pt;");		 
		// html content
		JEditorPane ep = new JEditorPane("text/html", 
				"<html><body style=\"" + style + "\">" +
						"some text, and <a href=\"" + "http://www.vendor.example/" + "\">a link</a>" +
						"</body></html>");

		// handle link events
		ep.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only ACTIVATED events open the page; hover enter and exit events are ignored.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
					Web.openWebpage(e.getURL(), frmAppname);
			}
		});

		// Read-only, with the label's background, so the pane blends into the message dialog.
		ep.setEditable(false);
		ep.setBackground(label.getBackground());

		final HyperLinkLabel link = new HyperLinkLabel(
				"Created by Alex Doe <a href=\"http://author.example\">http://author.example</a>");
		// JOptionPane lays out each array element in turn: strings as text and the link label as a
		// component.
		Object[] objects = { 
				APP_NAME + lineSeparator + "Version " + Loader.getVersion(VERSION) + lineSeparator + lineSeparator,
				link, 
				lineSeparator + COPYRIGHT
		};
		JOptionPane.showMessageDialog(frmAppname,	objects,
				"About " + APP_NAME,
				JOptionPane.INFORMATION_MESSAGE,
				new ImageIcon(Main.class.getResource("/images/SASLogo.gif")));
	}

	/**
	 * Swing file chooser that allows several files. Each selected file is parsed in turn on the
	 * calling thread, and cancelling does nothing.
	 */
	protected void openFile() {
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle(openFileTitle);
		fc.setMultiSelectionEnabled(true);
		int returnVal = fc.showOpenDialog(frmAppname);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			for (File file : fc.getSelectedFiles()) {
				if (file == null) {
					continue;
				}
				parseFile(file);
			}
		} 
		else {
			return;
		}
	}

	protected void showHeapExhaustionAnalysis() {
	}

	protected void showHeapPerformanceAnalysis() {	
	}

	/**
	 * Removes every key of the given node, including the stored version, so the license prompt
	 * appears on the next start. A backing-store error is only printed.
	 */
	public void clearPreferences(Preferences prefs) {
		try {
			prefs.clear();
		} catch (BackingStoreException e1) {
			e1.printStackTrace();
		}
	}
	public void loadColor(Preferences prefs) {
		
	}
	public void saveColor() {
	}

	/**
	 * showConfirmDialog with OK_CANCEL returns OK_OPTION, which equals YES_OPTION (both are 0), so
	 * the check below means OK was pressed.
	 */
	protected void options() {
		 JTable table = buildColorOptionTable();
		 JScrollPane scrollPane = new JScrollPane(table);
		 int n = JOptionPane.showConfirmDialog(frmAppname, scrollPane, "Chart Color", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		 if (n == JOptionPane.YES_OPTION) {
			 updateColorTable(table);
			 saveColor();
		 }
	 }
	private void updateColorTable(JTable table) {
	}
	public JTable buildColorOptionTable() {
		return null;
	}

	/**
	 * Variant for HeapDump that adds a tab holding only the thread table. The work is posted with
	 * Platform.runLater because tabPane is a JavaFX node, which lets this method be called from
	 * any thread.
	 */
	public void displayHeapDump(final HeapDump heapDump) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Tab tab = new Tab(heapDump.file.getAbsolutePath());
				// The analysis actions read this user data back through the selected tab.
				tab.setUserData(heapDump);
				VBox root = new VBox();
				TreeTableView t = createThreadTreeTable(heapDump);
				if (t != null) {
					root.getChildren().add(t);
				}
				tab.setContent(root);
				tabPane.getTabs().add(tab);
				enableCopy(t);
			}
		});
	}
	/**
	 * Reads the dump header to find where the body starts. An offset of 0 means no body offset was
	 * found, and nothing is parsed. The OffsetFile is attached before the header is read.
	 */
	protected void parseFileORG(File file) {
		HeapDump heapDump = new HeapDump(file);
		heapDump.locationIndex = new OffsetFile(file.getAbsolutePath());
		long bodyOffset = heapDump.readHeader();
		if (bodyOffset != 0) {
			try {
				heapDump.parse(bodyOffset, this, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Estimates how many rows fit by dividing the VirtualFlow height by the first cell's height,
	 * for example 600 / 24 = 25. It returns 200 when there is no flow, no first cell, or a
	 * zero-height cell. The skin must already exist, since child 1 of it is read as the
	 * VirtualFlow.
	 */
	public static int getMaximumRows(TreeTableView treeTable) {
		TreeTableViewSkin tableSkin= (TreeTableViewSkin) treeTable.getSkin();
	    VirtualFlow virtualFlow= (VirtualFlow) tableSkin.getChildren().get(1);
	    if (virtualFlow == null || virtualFlow.getCell(0) == null) {
	    	return 200;
	    }

	    double cellHeight = virtualFlow.getCell(0).getHeight();
	    if (cellHeight == 0) {
	    	return 200; // default
	    }
	    double tableHeight = virtualFlow.getHeight();
	    return (int)Math.round(tableHeight / cellHeight);
	}
	
	/**
	 * Wires scroll, key, click and resize events so the table's visible index range stays current
	 * and more rows are loaded as the view reaches the end of what is loaded.
	 */
	private void addTreeTableViewScrollEventHandler(final LODTreeTableView treeTable) {
		getMaximumRows(treeTable);
	    ScrollBar listViewScrollBar = getListViewScrollBar(treeTable);
		// Requires a vertical scroll bar to exist already. The listener passes old minus new
		// position as the delta, and scroll then refreshes the indices and extends any last-loaded
		// siblings in view.
		listViewScrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {
			System.out.println("!!!!scroll value " + newValue.doubleValue());
			scroll(treeTable, oldValue.doubleValue() - newValue.doubleValue());
		});

		treeTable.setOnKeyPressed(e -> {
			// End is consumed and skips the index refresh; any other key refreshes the visible
			// indices.
			if (e.getCode().equals(KeyCode.END)) {
				e.consume();
				return;
			}
			treeTable.updateIndices();
			System.out.println("!!!!key ");
		});
		treeTable.setOnMouseClicked(event -> {
			treeTable.updateIndices();
			System.out.println("!!!!click ");
		});
		treeTable.heightProperty().addListener((observable, oldValue, newValue) -> {
		    // number of visible rows changed, refresh the visible indices
			treeTable.updateIndices();
			// Only growth calls scroll, with delta 0, since a taller view can show rows that still
			// need loading. Shrinking only refreshes the indices.
			if (newValue.doubleValue() > oldValue.doubleValue()) {
				scroll(treeTable, 0);
			}
		});
	}

	// Loads more siblings when a visible row is the last loaded one of its parent.
	private void scroll(LODTreeTableView treeTableView, double delta) {
		System.out.println("scroll processing init from " + treeTableView.first + " to " + treeTableView.last);
		int total = 0;
	    // first and last are stale until updateIndices runs, so the scan range is read only after
	    // this call.
	    treeTableView.updateIndices();
		System.out.println("#2" + " scroll processing init from " + treeTableView.first + " to " + treeTableView.last);
		// This copy is taken before any children are added, and it is the value every adjustScroll
		// call receives.
		int first = treeTableView.first;
		// Scans rows first through last, inclusive. A null cell means no row is built at that
		// index, and it is skipped.
		for (int i = treeTableView.first; i <= treeTableView.last;i++) {
			TreeTableRow tr = (TreeTableRow) treeTableView.virtualFlow.getCell(i);
			if (tr == null) {
				continue;
			}
			LoadOnDemandTreeItem item = (LoadOnDemandTreeItem) tr.getTreeItem();
			// Only a row that is the last loaded child of its parent can trigger loading more of
			// its siblings.
			if (!item.isLastSibling()) {
				continue;
			}
			// needMoreSibling gives how many more siblings to load; 0 or less means none.
			int numberOfRowsNeeded = item.needMoreSibling();
			System.out.println("scroll processing : " + i + " n=" + numberOfRowsNeeded);
			if (numberOfRowsNeeded > 0) {
				System.out.println("Scroll..adding " + numberOfRowsNeeded);
				TreeItem parent = item.getParent();
				// Only a LoadOnDemandTreeItem parent can add children. The root built by
				// createObjectTreeTable is one, so top-level rows can grow too.
				if (parent != null && parent instanceof LoadOnDemandTreeItem) {
					int n = ((LoadOnDemandTreeItem) parent).addChildren(numberOfRowsNeeded);
					if (n > 0) {
						((LoadOnDemandTreeItem) parent).adjustScroll(first);
						total += n;
						// Stops once the total added reaches treeTableView.max. With max 50 and
						// two parents adding 30 each, the second addition brings the total to 60
						// and ends the scan.
						if (total >= treeTableView.max) {
							return;
						}
					}
				}
			}
		}
	}
	/**
	 * Looks up the table's scroll-bar nodes and keeps the last vertical one found. It returns null
	 * when none is vertical, for example before layout has created them.
	 */
	private ScrollBar getListViewScrollBar(TreeTableView<?> listView) {
		 ScrollBar scrollbar = null;
	        for (Node node : listView.lookupAll(".scroll-bar")) {
	            if (node instanceof ScrollBar) {
	            	ScrollBar bar = (ScrollBar) node;
	                if (bar.getOrientation().equals(Orientation.VERTICAL)) {
	                    scrollbar = bar;
	                    System.out.println("bar:" + bar);
	                }
	            }
	        }
	        return scrollbar;
	}

	/**
	 * Places the thread table scene into a JFXPanel, which shows JavaFX content inside a Swing
	 * container.
	 */
	private void initFX(JFXPanel fxPanel, HeapDump heapDump) {
		Scene scene = createScene(heapDump);
		fxPanel.setScene(scene);
	}

	/**
	 * Builds a standalone scene with an expanded root labeled Inbox and the children Message1
	 * through Message5, since the loop runs from i = 1 to 5.
	 */
	private Scene createSceneOLD() {
	    TreeItem<String> rootItem = new TreeItem<String> ("Inbox");
	    rootItem.setExpanded(true);
	    for (int i = 1; i < 6; i++) {
	        TreeItem<String> item = new TreeItem<String> ("Message" + i);            
	        rootItem.getChildren().add(item);
	    }        
	    TreeView<String> tree = new TreeView<String> (rootItem);        
	    StackPane root = new StackPane();
	    root.getChildren().add(tree);
	    return new Scene(root);
	}

	/**
	 * Builds a scene holding a three-level thread tree table: threads, their stack frames, and
	 * each frame's local variable objects. ThreadDump is the row type at every level, and the
	 * column factories tell the levels apart by which fields are set.
	 */
	private static Scene createScene(HeapDump heapDump) {
		TreeTableView<ThreadDump> treeTableView = new TreeTableView<ThreadDump>();
		// ONLY_FIRST_LEVEL sorts threads against each other while frames keep their stack order
		// and variables keep their frame order.
		treeTableView.setSortMode(TreeSortMode.ONLY_FIRST_LEVEL);
		// The root carries no data, so hiding it makes the threads the top rows.
		treeTableView.setShowRoot(false);

		//Defining and setting up the columns
		TreeTableColumn<ThreadDump, String> nameCol = new TreeTableColumn<>("Name");
		TreeTableColumn<ThreadDump, String> stateCol = new TreeTableColumn<>("State");
		TreeTableColumn<ThreadDump, Long> tidCol = new TreeTableColumn<>("Thread ID");
		TreeTableColumn<ThreadDump, Integer> priCol = new TreeTableColumn<>("Priority");
		TreeTableColumn<ThreadDump, Boolean> daemonCol = new TreeTableColumn<>("Daemon");
		TreeTableColumn<ThreadDump, String> signatureCol = new TreeTableColumn<>("Method Source");

		//Defining cell value factories
		nameCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					// A thread row has a name. A frame row has a frame record and shows 'at ' plus
					// the frame. A variable row has an objectID and shows its name and hex
					// address; objectID 4096 gives '@ 0x1000'. A row with none of these leaves the
					// cell empty.
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.name != null) {
							return new ReadOnlyObjectWrapper(threadDump.name);
						}
						else if (threadDump.getFrameRecord() != null) {
							return new ReadOnlyObjectWrapper("at " + threadDump.getFrameRecord().getStackFrame());
						}
						else if (threadDump.objectID != null) {
							return new ReadOnlyObjectWrapper("Variable : " + threadDump.objectName + " @ 0x" + Long.toHexString(threadDump.objectID));
						}
						else {
							return null;
						}
					}
				});

		stateCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					// A state ID of 0 leaves the State cell blank.
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getStateID() != 0) {
							return new ReadOnlyObjectWrapper(threadDump.getState());
						}
						else {
							return null;
						}
					}
				});

		tidCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Long>,
				ObservableValue<Long>>(){
					// Thread ID here, and priority in the next factory, are shown only when
					// positive; 0 or less leaves the cell blank.
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<ThreadDump, Long> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getTid() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getTid());
						}
						else {
							return null;
						}
					}
				});
		priCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Integer>,
				ObservableValue<Integer>>(){
					@Override
					public ObservableValue<Integer> call(TreeTableColumn.CellDataFeatures<ThreadDump, Integer> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getPriority() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getPriority());
						}
						else {
							return null;
						}
					}
				});
		daemonCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Boolean>,
				ObservableValue<Boolean>>(){
					@Override
					public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<ThreadDump, Boolean> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						return new SimpleBooleanProperty(threadDump.isDaemon());
					}
				});
		// Renders the daemon flag as a centered checkbox instead of the text true or false.
		daemonCol.setCellFactory(new Callback<TreeTableColumn<ThreadDump, Boolean>,TreeTableCell<ThreadDump, Boolean>>() {
			@Override
			public TreeTableCell<ThreadDump, Boolean> call(TreeTableColumn<ThreadDump, Boolean> arg0) {
				CheckBoxTreeTableCell<ThreadDump, Boolean> cell = new CheckBoxTreeTableCell<ThreadDump, Boolean>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});

		signatureCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						// The source column is filled only when a frame record exists and carries
						// a source.
						if (threadDump.getFrameRecord() != null && threadDump.getFrameRecord().getSource() != null) {
							return new ReadOnlyObjectWrapper(threadDump.getFrameRecord().getSource());
						}
						else {
							return null;
						}
					}
				});

		//Adding the columns to the TableView
		treeTableView.getColumns().addAll(nameCol, stateCol, tidCol, priCol, daemonCol, signatureCol);

		// An empty root that is the parent of every thread item.
		TreeItem<ThreadDump> rootNode = new TreeItem<ThreadDump>();
		treeTableView.setRoot(rootNode);

		ArrayList<ThreadDump> threads = heapDump.getThreadDump();
		for (ThreadDump threadDump : threads) {
			TreeItem<ThreadDump> item = new TreeItem<>(threadDump);
			rootNode.getChildren().add(item); //adding all the threads to the thread node.
			// Threads without frames appear as childless rows. Null local-variable entries are
			// skipped, and a failing name lookup prints its trace and leaves out only that
			// variable.
			if (threadDump.stackFrame != null) {
				for (ThreadDump stackFrame : threadDump.stackFrame) {
					TreeItem ti = new TreeItem(stackFrame);
					item.getChildren().add(ti);
					if (stackFrame.localVariables != null) {
						for (Long objectID : stackFrame.localVariables) {
							if (objectID == null) continue;
							try {
								ti.getChildren().add(new TreeItem(new ThreadDump(objectID, heapDump.getObjectNameFromID(objectID))));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		//Creating a layout  
		StackPane root = new StackPane();

		//Setting the Scene object
		root.getChildren().add(treeTableView);
		return new Scene(root);
	}

	/**
	 * Builds the main layout: a menu bar with File, Analysis and Help above the tab pane that
	 * receives one tab per opened dump. This method creates tabPane, so it must run before any
	 * parse result is displayed.
	 */
	public Parent createContent() {
		VBox vbox = new VBox(0.0);
		vbox.setPrefSize(300, 100);
		Label label = new Label();

		MenuBar menuBar = new MenuBar();

		Menu menuAnalysis = new Menu("Analysis");
		MenuItem menuReferenceTree = new MenuItem("Reference Tree");
		menuReferenceTree.setOnAction(event -> referenceTree());			

		MenuItem menuRoot = new MenuItem("Find Root Objects");
		menuRoot.setOnAction(event -> referenceTreeRoot());			

		MenuItem menuPseudoRoot = new MenuItem("Find Pseudo Root Objects");
		menuPseudoRoot.setOnAction(event -> referenceTreePseudoRoot());			

		MenuItem menuSearchAddress = new MenuItem("Search Objects by Address");
		// An empty entry brings up an information alert. Otherwise the text goes to inspect, which
		// decides between an address search and a name search.
		menuSearchAddress.setOnAction(event -> {
			TextInputDialog textInput = new TextInputDialog("");
			textInput.setTitle("Search Objects by Address");
			textInput.getDialogPane().setHeaderText(null);
			textInput.getDialogPane().setContentText("Address");
			textInput.showAndWait().ifPresent(response -> {
				if (response.isEmpty()) {
					Alert alert = new Alert(AlertType.INFORMATION, "Search");
					alert.setTitle("Search");
					alert.getDialogPane().setContentText("Please enter an address");
					alert.getDialogPane().setHeaderText(null);
					alert.show();
					return;
				}
				else {
					inspect(response);
				}
			});
		});
		
		MenuItem menuSearchName = new MenuItem("Search Objects by Name");
		// Name search also goes through inspect, so a name that parses as a number, such as '123',
		// is looked up as an address.
		menuSearchName.setOnAction(event -> {
			TextInputDialog textInput = new TextInputDialog("");
			textInput.setTitle("Search Objects by Name");
			textInput.getDialogPane().setHeaderText(null);
			textInput.getDialogPane().setContentText("Name");
			textInput.showAndWait().ifPresent(response -> {
				if (response.isEmpty()) {
					Alert alert = new Alert(AlertType.INFORMATION, "Search");
					alert.setTitle("Search");
					alert.getDialogPane().setContentText("Please enter a name");
					alert.getDialogPane().setHeaderText(null);
					alert.show();
					return;
				}
				else {
					inspect(response);
				}
			});
		});
		
		MenuItem menuClasses = new MenuItem("Find Classes");
		menuClasses.setOnAction(event -> showClasses());

		MenuItem menuThreadDump = new MenuItem("Thread Dump");
		menuThreadDump.setOnAction(event -> showThreadDump());

		MenuItem menuSuspect = new MenuItem("Suspects");
		menuSuspect.setOnAction(event -> showSuspect());

		MenuItem menuSystemInformation = new MenuItem("System Information");
		// showSystemInformation declares ScriptException, so the handler catches and prints it.
		menuSystemInformation.setOnAction(event -> {
			try {
				showSystemInformation();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		menuAnalysis.getItems().addAll(menuReferenceTree, menuRoot, menuPseudoRoot, menuSearchAddress, menuSearchName, menuClasses, menuThreadDump, menuSuspect, menuSystemInformation);

		Menu menuHelp = new Menu("Help");

		MenuItem menuAbout = new MenuItem("About");
		menuAbout.setOnAction(event -> showAboutFX());

		menuHelp.getItems().addAll(menuAbout);

		Menu menuFile = new Menu("File");

		MenuItem menuOpen = new MenuItem("Open Java Heap Dump");
		menuOpen.setOnAction(e -> open());
		MenuItem menuExit = new MenuItem("Exit");
		menuExit.setOnAction(e -> Platform.exit());
		menuFile.getItems().addAll(menuOpen, menuExit);

		// Menus appear left to right in the order they are added: File, Analysis, Help.
		menuBar.getMenus().addAll(menuFile);
		menuBar.getMenus().addAll(menuAnalysis);
		menuBar.getMenus().addAll(menuHelp);
		vbox.getChildren().addAll(menuBar);

		tabPane = new TabPane();		 
		vbox.getChildren().addAll(tabPane);		
		return vbox;
	}

	/**
	 * Single-file JavaFX chooser owned by the main stage. A cancelled dialog returns null, and
	 * nothing is parsed.
	 */
	private void open() {
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Java Heap Dump (hprof binary)");
		File file = fileChooser.showOpenDialog(stage);		 
		if (file != null) {
			parseFile(file);
		}
	}

	private void showAboutFX() {
		Hyperlink hyperlink = new Hyperlink("http://author.example");
		hyperlink.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				getHostServices().showDocument(hyperlink.getText());
			}
		});
		Text copyright = new Text("Copyright \u00A9 2017 Example Software Corp. 1 Example Avenue, Sampletown, 00000.");
		Text allRightsReserved = new Text("All rights reserved.");

		Text text2 = new Text("Created by Alex Doe ");
		TextFlow textFlow2 = new TextFlow();		
		textFlow2.getChildren().addAll(text2, hyperlink);

		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("About " + APP_NAME);
		// The dialog's window is reachable only through its scene, so the icon is set on the Stage
		// taken from the dialog pane's scene.
		Stage st = (Stage) alert.getDialogPane().getScene().getWindow();
		st.getIcons().add(img);
		alert.setGraphic(imageView);
		alert.setHeaderText(APP_NAME + "\nVersion " + version);

		FlowPane fp = new FlowPane();
		fp.getChildren().addAll(textFlow2, copyright, allRightsReserved);
		alert.getDialogPane().contentProperty().set(fp);

		alert.show();
	}
	/**
	 * Error alert whose expandable area holds the full stack trace, printed into a string.
	 * showAndWait blocks the caller until the alert closes.
	 */
	public void showException(Throwable ex) {

		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle(ex.getLocalizedMessage());
		alert.setHeaderText(ex.getMessage());
		alert.setContentText("Stack Trace");
		Stage st = (Stage) alert.getDialogPane().getScene().getWindow();
		st.getIcons().add(img);

		// Create expandable Exception.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		String exceptionText = sw.toString();

		TextArea textArea = new TextArea(exceptionText);
		textArea.setEditable(false);
		textArea.setWrapText(true);

		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);
		
		alert.getDialogPane().setExpandableContent(textArea);
		alert.showAndWait();
	}

	/**
	 * Opens a half-screen window listing the class objects of the selected dump, ordered by
	 * retained size. It returns without a window when no tab is selected or the dump has no
	 * classObjectIndex.
	 */
	public void showClasses() {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		if (heapDump.classObjectIndex == null) {
			return;
		}
		// The sort runs once per dump and its result is cached in classes. Working on a copy
		// leaves classObjectIndex in its original order.
		if (heapDump.classes == null) {
			heapDump.classes = new int[heapDump.classObjectIndex.length];
			System.arraycopy(heapDump.classObjectIndex, 0, heapDump.classes, 0, heapDump.classes.length);
			// The comparator puts larger retained sizes first. It uses long subtraction of the
			// retained values.
			QuickSort.dpsort(heapDump.classes, (a, b)-> heapDump.retained[(int)b] - heapDump.retained[(int)a]);
		}

		Stage stage = new Stage();
		LODTreeTableView t = createObjectTreeTable(heapDump, heapDump.classes);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		// An owned stage stays above the main stage and is closed or minimized along with it.
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("Find Classes " + heapDump.file.getAbsolutePath());		
		// Width and height are half of the primary screen's visual bounds, for example 960 by 520
		// when the usable area is 1920 by 1040.
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}
	
	/**
	 * Same window pattern as showClasses, listing the objects in pureRootIndex. Without that
	 * index, nothing opens.
	 */
	public void referenceTreeRoot() {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		if (heapDump.pureRootIndex == null) {
			return;
		}
		Stage stage = new Stage();
		LODTreeTableView t = createObjectTreeTable(heapDump, heapDump.pureRootIndex);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("Find Root Objects " + heapDump.file.getAbsolutePath());		
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}
	/**
	 * Same window pattern, listing the objects in pseudoRootIndex.
	 */
	public void referenceTreePseudoRoot() {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		if (heapDump.pseudoRootIndex == null) {
			return;
		}
		Stage stage = new Stage();
		LODTreeTableView t = createObjectTreeTable(heapDump, heapDump.pseudoRootIndex);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("Find Pseudo Root Objects " + heapDump.file.getAbsolutePath());		
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}

	/**
	 * Same window pattern, with the tree rooted at rootIndex; returns at once when no tab is
	 * selected or the index is missing.
	 */
	public void referenceTree() {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		if (heapDump.rootIndex == null) {
			return;
		}
		Stage stage = new Stage();
		LODTreeTableView t = createObjectTreeTable(heapDump, heapDump.rootIndex);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("Reference Tree " + heapDump.file.getAbsolutePath());		
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}

	/**
	 * Opens a script editor window with a console area below it. Run sends the editor text to
	 * runScript on the selected dump, or on the first tab when none is selected.
	 */
	private void showJavascriptRuntime() {
		Stage stage = new Stage( );
		stage.initOwner(this.stage);
		stage.setTitle("Javascript Runtime Environment");
		stage.setWidth(400);
		stage.setHeight(300);

		TextArea htmlEditor = new TextArea();
		htmlEditor.setPrefHeight(245);

		BorderPane grid = new BorderPane();
		grid.setCenter(htmlEditor);


		Button buttonSave = new Button("Save");
		Button buttonRun = new Button("Run");
		Button buttonOpen = new Button("Open");
		Button buttonCancel = new Button("Cancel");

		HBox hb = new HBox();
		hb.setPadding(new Insets(10, 10, 10, 10));
		hb.setSpacing(10);
		hb.getChildren().addAll(buttonRun, buttonOpen, buttonSave, buttonCancel);

		grid.setTop(hb);

		// Console area
		TextArea consoleTextArea = new TextArea();
		consoleTextArea.setEditable(false);
		grid.setBottom(consoleTextArea);

		Scene scene = new Scene(grid);
		stage.setScene(scene);
		stage.show();

		buttonRun.setOnAction(event -> {
			System.out.println(htmlEditor.getText());
			Tab selectedTab;
			HeapDump heapDump;
			// Each console message is appended by rewriting the whole console text with the new
			// line at the end.
			if (tabPane.getTabs().size() == 0) {
				String text = consoleTextArea.getText();
				consoleTextArea.setText(text + "Error : No Heap Dump file is available.\n");
			}
			// Falls back to the first tab when no tab is selected.
			selectedTab = tabPane.getSelectionModel().getSelectedItem();
			if (selectedTab == null) {
				selectedTab = tabPane.getTabs().get(0);
			}
			if (selectedTab == null) {
				String text = consoleTextArea.getText();
				consoleTextArea.setText(text + "Error : The first Heap Dump file is not available.\n");
				return;
			}
			// This reads the tab's user data as HeapDump, whereas the other actions read
			// HeapDump2.
			heapDump = (HeapDump)selectedTab.getUserData();
			if (heapDump == null) {
				String text = consoleTextArea.getText();
				consoleTextArea.setText(text + "Error : Heap Dump is not available.\n");
				return;			
			}
			String text = consoleTextArea.getText();
			consoleTextArea.setText(text + "Heap Dump : " + heapDump.file.getAbsolutePath() + "\n");
			// runScript receives the console area along with the script text.
			heapDump.runScript(htmlEditor.getText(), consoleTextArea);
		});
	}

	/**
	 * Two-column key/value table over the entries of systemProperties, or null when the dump has
	 * none. Each row is a Map.Entry, and enableCopy turns that entry into text through toString.
	 */
	public TableView getSystemInformationTable(HeapDump2 heapDump) {
		if (heapDump.systemProperties == null) return null;
		TableColumn<Map.Entry<String,String>, String> column1 = new TableColumn<>("Key");
		column1.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<Map.Entry<String, String>, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Map.Entry<String, String>, String> p) {
				return new SimpleStringProperty(p.getValue().getKey());
			}
		});

		TableColumn<Map.Entry<String,String>, String> column2 = new TableColumn<>("Value");
		column2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Map.Entry<String, String>, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Map.Entry<String, String>, String> p) {
				return new SimpleStringProperty( p.getValue().getValue());
			}
		});

		// The list is built from the entry set at this moment, so later changes to the map are not
		// shown.
		ObservableList<Map.Entry<String,String>> items = FXCollections.observableArrayList(heapDump.systemProperties.entrySet());
		TableView<Map.Entry<String,String>> table = new TableView<>(items);

		table.getColumns().setAll( column1, column2);
		return table;
	}

	/**
	 * Same key/value table for any string map. A null map gives null, which callers test before
	 * using the table.
	 */
	public TableView getPropertyTable(Map<String,String> map) {
		if (map == null) return null;
		TableColumn<Map.Entry<String,String>, String> column1 = new TableColumn<>("Key");
		column1.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<Map.Entry<String, String>, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Map.Entry<String, String>, String> p) {
				return new SimpleStringProperty(p.getValue().getKey());
			}
		});

		TableColumn<Map.Entry<String,String>, String> column2 = new TableColumn<>("Value");
		column2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Map.Entry<String, String>, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Map.Entry<String, String>, String> p) {
				return new SimpleStringProperty( p.getValue().getValue());
			}
		});

		ObservableList<Map.Entry<String,String>> items = FXCollections.observableArrayList(map.entrySet());
		TableView<Map.Entry<String,String>> table = new TableView<>(items);
		table.getColumns().setAll( column1, column2);
		return table;
	}
	/**
	 * Shows the summary map in its own window, 1300 pixels tall. A missing tab, dump or summary
	 * returns without a window.
	 */
	private void showSummaryInformation() throws ScriptException {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		if (heapDump == null || heapDump.getSummaryProperties() == null) {
			return;
		}
		TableView<Map.Entry<String,String>> table = getPropertyTable(heapDump.getSummaryProperties());
		VBox root = new VBox(table);
		VBox.setVgrow(table, Priority.ALWAYS);
		Scene scene = new Scene(root);
		Stage stage = new Stage();
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("Summary");
		stage.setHeight(1300);
		enableCopy(table);
		stage.getIcons().add(img);
		stage.show();
	}

	/**
	 * Shows the virtual machine properties in a half-screen window, or returns when the tab, dump
	 * or properties are missing.
	 */
	private void showSystemInformation() throws ScriptException {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		if (heapDump == null || heapDump.systemProperties == null) {
			return;
		}
		TableView<Map.Entry<String,String>> table = getSystemInformationTable(heapDump);
		VBox root = new VBox(table);
		VBox.setVgrow(table, Priority.ALWAYS);
		Scene scene = new Scene(root);
		Stage stage = new Stage();
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("System Information");
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
	}

	/**
	 * Thread window with a pie chart of thread states beside the thread table.
	 * createThreadTreeTable must run first because it fills threadStateCount when that array is
	 * still null, and the chart reads the array.
	 */
	private void showThreadDump() {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;			
		HeapDump2 heapDump = (HeapDump2)selectedTab.getUserData();
		TreeTableView t = createThreadTreeTable(heapDump);
		Stage stage = new Stage();
		stage.setTitle("Java Thread Dump");

		PieChart chart = createThreadPieChart(heapDump.threadStateCount);

		SplitPane splitPane = new SplitPane();

		// A dump without a thread list has no thread table to show.
		if (chart != null) {
			splitPane.getItems().add(chart);
		}
		if (t != null) {
			splitPane.getItems().add(t);
		}
		// The scene is 1600 by 1000 with a depth buffer and balanced antialiasing; the stage size
		// set below overrides those dimensions.
		Scene scene = new Scene(splitPane, 1600, 1000, true, SceneAntialiasing.BALANCED);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		if (t != null) {
			enableCopy(t);
		}
	}

	/**
	 * Leak suspect window with the drill-down chart of suspectTreeRoot beside a table of the
	 * suspectIndex objects. A null suspectIndex is reported in an owned alert instead.
	 */
	private void showSuspect() {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;		
		HeapDump2 heapDump = (HeapDump2)selectedTab.getUserData();
		if (heapDump.suspectIndex == null) {
			Alert alert = new Alert(AlertType.INFORMATION, "");
			alert.initOwner(this.stage);
			alert.getDialogPane().setContentText("Leak Suspects Not Found");
			alert.getDialogPane().setHeaderText(null);
			alert.showAndWait();
			return;
		}
		PieChart chart = createPieChartDrillDown(heapDump.suspectTreeRoot, heapDump);
		LODTreeTableView t = createObjectTreeTable(heapDump, heapDump.suspectIndex);
		Stage stage = new Stage();
		stage.setTitle("Java Heap Leak Suspect(s)");

		SplitPane splitPane = new SplitPane();
		splitPane.getItems().addAll(chart, t);		
		Scene scene = new Scene(splitPane, 1600, 1000, true, SceneAntialiasing.BALANCED);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}

	
	/**
	 * Flat suspect chart: one slice per suspect, up to MAX_SUSPECTS, plus an Other slice for the
	 * heap not covered. With heapSize 1000 and suspects retaining 300 and 200, the slices are 300,
	 * 200 and Other 500, labeled 30.0%, 20.0% and 50.0%.
	 */
	public PieChart createPieChartOLD(HeapDump2 heapDump) {
		ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
		// limit is the smaller of the suspect count and 10.
		int limit = Math.min(heapDump.suspectIndex.length, MAX_SUSPECTS);
		long total = 0;
		for (int i = 0; i < limit; i++) {
			try {
				// A failing name lookup skips that suspect, so its bytes end up counted in Other.
				pieChartData.add(new PieChart.Data(heapDump.getObjectName(heapDump.suspectIndex[i]), heapDump.retained[heapDump.suspectIndex[i]]));
				total += heapDump.retained[heapDump.suspectIndex[i]];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Other appears only when the suspects cover less than the whole heap.
		if (heapDump.heapSize - total > 0) {
			pieChartData.add(new PieChart.Data("Other", heapDump.heapSize - total));
		}

		final PieChart chart = new PieChart(pieChartData);
		chart.setTitle("Java Heap Leak Suspects");

		for (final PieChart.Data pieData : chart.getData()) {
			// The number and percentage are formatted once, here, so the label keeps the value the
			// slice had when the binding was made.
			pieData.nameProperty().bind(Bindings.concat(pieData.getName(), "\n", NumberFormat.getInstance().format(pieData.pieValueProperty().longValue()), " bytes (" + String.format("%.1f%%", 100.0*pieData.getPieValue()/heapDump.heapSize) + ")"));
			// On hover, the slice moves outward by the center offset of its bounds and back again;
			// auto-reverse with two 500 ms cycles returns it to its place.
			pieData.getNode().addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent e) {
					// Removing the handler first keeps new hovers from restarting the motion
					// partway through; onFinished puts the handler back.
					pieData.getNode().removeEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, this);
					final EventHandler<MouseEvent> ev = this;
					Bounds b1 = pieData.getNode().getBoundsInLocal();
					final double newX = b1.getWidth()/2 + b1.getMinX();
					final double newY = b1.getHeight()/2 + b1.getMinY();
					pieData.getNode().setTranslateX(0);
					pieData.getNode().setTranslateY(0);
					final TranslateTransition tt = new TranslateTransition(Duration.millis(500), pieData.getNode());
					tt.setByX(newX);
					tt.setByY(newY);
					tt.setAutoReverse(true);
					tt.setCycleCount(2);
					tt.setOnFinished(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent arg0) {
							pieData.getNode().addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, ev);							
						}
					});
					tt.play();
				}
			});

		}
		return chart;
	}
	
	/**
	 * Name search. get returns an ArrayList of object indexes for a match, which is turned into an
	 * int array, sorted by retained size in descending order and shown. A non-list result opens
	 * nothing, and null raises a Not Found alert.
	 */
	private void inspectString(String text) {
		HeapDump2 heapDump;
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		heapDump = (HeapDump2) selectedTab.getUserData();
		Object o = heapDump.get(text);
		if (o != null) {
			if (o instanceof ArrayList) {
				int[] index = ((ArrayList<Integer>) o).stream().mapToInt(k->k).toArray();
				((ArrayList<Object>) o).clear(); o = null;
				QuickSort.dpsort(index, (a, b)-> heapDump.retained[(int)b] - heapDump.retained[(int)a]);
				inspectJavaObject(index, "Find " + text);
			}
		}
		else {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Search Error");
			alert.setHeaderText("'" + text + "' Not Found");
			alert.show();
		}
	}

	
	/**
	 * Opens a 300-pixel-tall window of the indexes getParents returns for the item's object,
	 * sorted by retained size in descending order. A null result raises an error alert instead.
	 */
	public void listParents(LoadOnDemandTreeItem ti) {
		int index = (int)ti.getIndex();
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		Stage stage = new Stage();
		int[] obj = heapDump.getParents(index);
		if (obj == null) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Find Parents of " + ti.getType());
			alert.setHeaderText("Parents Not Found");
			alert.show();
			return;
		}
		QuickSort.dpsort(obj, (a, b)-> heapDump.retained[(int)b] - heapDump.retained[(int)a]);
		LODTreeTableView t = createObjectTreeTable(heapDump, obj);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setHeight(300);
		stage.show();
		enableCopy(t);
	}
	
	/**
	 * Same window for the indexes getPath2Root returns; the error alert uses the same text as
	 * listParents.
	 */
	public void listPath2Root(LoadOnDemandTreeItem ti) {
		int index = (int)ti.getIndex();
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		Stage stage = new Stage();
		int[] obj = heapDump.getPath2Root(index);
		if (obj == null) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Find Parents of " + ti.getType());
			alert.setHeaderText("Parents Not Found");
			alert.show();
			return;
		}
		QuickSort.dpsort(obj, (a, b)-> heapDump.retained[(int)b] - heapDump.retained[(int)a]);
		LODTreeTableView t = createObjectTreeTable(heapDump, obj);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setHeight(300);
		stage.show();
		enableCopy(t);
	}
	
	/**
	 * Opens an object tree window for obj, which can be an int array of indexes (root row hidden)
	 * or a single object such as an Index (root row shown).
	 */
	public void inspectJavaObject(Object obj, String title) {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		Stage stage = new Stage();
		LODTreeTableView t = createObjectTreeTable(heapDump, obj);
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle(title);
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}

	/**
	 * Maps an address to an object index through getObjectIndex. An exception or a negative index
	 * returns silently, without a window.
	 */
	public void inspectAddress(long address) {
		Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
		if (selectedTab == null) return;
		HeapDump2 heapDump = (HeapDump2) selectedTab.getUserData();
		Stage stage = new Stage();
		int index = -1;
		try {
			index = heapDump.getObjectIndex(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (index < 0) return;
		// Wrapping the index and the address in an Index makes the root a visible single-object
		// row, unlike the int array views.
		LODTreeTableView t = createObjectTreeTable(heapDump, new Index(index, address));
		VBox root = new VBox(t);
		VBox.setVgrow(t, Priority.ALWAYS);
		Scene scene = new Scene(root);
		stage.initOwner(this.stage);
		stage.setScene(scene);
		stage.setTitle("0x" + Long.toHexString(address));		
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		stage.setWidth(primaryScreenBounds.getWidth() * 0.5);
		stage.setHeight(primaryScreenBounds.getHeight() * 0.5);
		stage.getIcons().add(img);
		stage.show();
		enableCopy(t);
	}
	
	/**
	 * Turns on multiple selection, Ctrl+C copying and row dragging for a tree table. The copied
	 * text has one line per selected item, taken from toString, so three selected rows give three
	 * lines, each ending in a newline. setOnKeyPressed replaces any key handler set earlier
	 * through the same property.
	 */
	@SuppressWarnings("unchecked")
	public static void enableCopy(final TreeTableView t) {
		t.setOnKeyPressed(e-> {
			if(e.getCode() == KeyCode.C && e.isControlDown()) {
				ClipboardContent content = new ClipboardContent();
				ObservableList l = t.getSelectionModel().getSelectedItems();
				StringBuilder sb = new StringBuilder();
				for (Object object : l) {
					sb.append(object.toString()).append('\n');
				}
				content.putString(sb.toString());
				Clipboard.getSystemClipboard().setContent(content);
			}
		});

		t.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Every row the factory builds gets a drag handler bound to this table; any row factory
		// set earlier is replaced.
		t.setRowFactory(tv -> {
			TreeTableRow row = new TreeTableRow();
			row.setOnDragDetected(new TreeRowDragHandler(t));
			return row;
		});
	}
	
	/**
	 * Tries a number first: text with a 0x or 0X prefix is read as hexadecimal and other text as
	 * decimal, so '0x2A' and '42' both search address 42. Text that does not parse, such as
	 * 'HashMap', becomes a name search; any other exception is printed and stops the search.
	 */
	private void inspect(String text) {
		long address = 0;
		if (text != null) {
			// Trimming lets input with surrounding spaces, such as ' 0x2A ', parse as a number.
			text = text.trim();
		}
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				address = Long.parseLong(text.substring(2), 16);
			}
			else {
				address = Long.parseLong(text);
			}
		}
		catch (NumberFormatException e) {
			inspectString(text);
			return;
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		inspectAddress(address);
	}
	/**
	 * Keeps the primary stage as the owner for later windows, builds the layout and shows it
	 * maximized. Drag-and-drop handlers on the scene accept files as a copy and parse every
	 * dropped file.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {
		this.stage = primaryStage;
		Scene scene = new Scene(createContent());
		primaryStage.setScene(scene);
		primaryStage.setMaximized(true);
		primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream( "/images/SASLogo.gif" )));
		primaryStage.setTitle(APP_NAME);
		primaryStage.show();

		scene.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				// Only drags that carry files are offered COPY; others are consumed and refused.
				if (db.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});

		// Dropping over surface
		scene.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					String filePath = null;
					// Each dropped file starts its own parse, with its own progress window.
					for (File file : db.getFiles()) {
						filePath = file.getAbsolutePath();
						System.out.println(filePath);
						parseFile(file);
					}
				} else {
					success = false;
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});
	}

	/**
	 * Shared entry point for every open path. Any exception while setting up the parse is printed
	 * and otherwise ignored.
	 */
	protected void parseFile(File file) {
		try {
			parse(this, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows an owned progress window with a bar, a percentage label and a Cancel button, then runs
	 * a Parser task on a new thread. On success the result gets its system and summary properties
	 * cached and is shown as a new tab.
	 */
	void parse(Main main, final File file) throws Exception {

		final ProgressBar pb = new ProgressBar();
		VBox rootp = new VBox();
		rootp.setAlignment(Pos.CENTER);

		final Stage stage = new Stage();
		Scene scene = new Scene(rootp);
		stage.initOwner(main.stage);
		stage.setScene(scene);

		stage.setTitle(file.getAbsolutePath());
		stage.setHeight(300);
		stage.setWidth(800);
		stage.getIcons().add(img);
		final Button cancelButton = new Button("Cancel");

		final Label statusLabel = new Label();
		SimpleIntegerProperty ip = new SimpleIntegerProperty(0);
		// The label shows progress times 100, truncated to a whole number: a progress of 0.457
		// gives 45.7, stored as 45 and shown as '45 %'.
		ip.bind(pb.progressProperty().multiply(100));
		statusLabel.textProperty().bind(ip.asString().concat(" %"));

		rootp.getChildren().addAll(pb, statusLabel, cancelButton);
		// The bar stays 50 pixels narrower than the window's content.
		pb.prefWidthProperty().bind(rootp.widthProperty().subtract(50)); 

		stage.show();

		final Parser task = new Parser(file, stage);
		// The bar follows the task's own progress. Cancel unbinds it, so the value stays where it
		// stopped.
		pb.progressProperty().bind(task.progressProperty());

		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// cancel(true) also interrupts the parsing thread.
				task.cancel(true);
				pb.progressProperty().unbind();
				stage.hide();
			}
		});

		// The success handler is attached after the thread starts. When this runs on the JavaFX
		// thread the handler is still in place in time, because a Task delivers its state changes
		// on that thread.
		new Thread(task).start();

		task.setOnSucceeded(event -> {
			try {
				HeapDump2 d = task.get();
				// Cached on the dump here so later windows can read the fields directly.
				d.systemProperties = d.getSystemProperties();
				d.summaryProperties = d.getSummaryProperties();
				// The static type HeapDump2 selects the private HeapDump2 overload of
				// displayHeapDump.
				main.displayHeapDump(d);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Builds a tab for a parsed dump: an accordion of dump information, virtual machine properties
	 * and the thread list, beside the suspect chart and table when suspects exist. Selecting the
	 * new tab makes the analysis menus act on this dump.
	 */
	private void displayHeapDump(final HeapDump2 heapDump) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Tab tab = new Tab(heapDump.file.getAbsolutePath());
				tab.setUserData(heapDump);
				// Building the thread table first also fills threadStateCount for later thread
				// charts.
				TreeTableView t = createThreadTreeTable(heapDump);
				Accordion accordion = new Accordion();
				accordion.setMinSize(300, 700);
				accordion.setPrefSize(500, 1200);
				TitledPane st;
				TableView sp = getPropertyTable(heapDump.getSummaryProperties());
				if (sp != null) {
					st = new TitledPane("Java Heap Dump Information", sp);
					accordion.getPanes().add(st);
					// The information pane opens expanded; the other panes start collapsed.
					accordion.setExpandedPane(st);
				}
				
				TableView tv = getSystemInformationTable(heapDump);
				TitledPane si;
				if (tv != null) {
					si = new TitledPane("Virtual Machine Information", tv);
					accordion.getPanes().add(si);
				}
				
				TitledPane td;
				if (t != null) {
					td = new TitledPane("Java Thread List", t);
					accordion.getPanes().add(td);
				}
				
				SplitPane splitPane = new SplitPane();
				// Without suspects, the split pane holds only the accordion.
				if (heapDump.suspectIndex != null) {
					PieChart chart = createPieChartDrillDown(heapDump.suspectTreeRoot, heapDump);
					LODTreeTableView ts = createObjectTreeTable(heapDump, heapDump.suspectIndex);
					// The inner split gives the chart 70% and the suspect table 30%; the outer
					// split gives the accordion 20%.
					SplitPane splitPane2 = new SplitPane();
					splitPane2.setDividerPositions(.7);
					splitPane2.getItems().addAll(chart, ts);
					splitPane.setDividerPositions(0.2);
					splitPane.getItems().addAll(accordion, splitPane2);
					enableCopy(ts);
				}
				else {
					splitPane.getItems().addAll(accordion);		
				}
				
				tab.setContent(splitPane);
				
				tabPane.getTabs().add(tab);
				// Selecting the tab changes which dump the menus use, so the newest dump becomes
				// the current one.
				tabPane.getSelectionModel().select(tab);
				if (t != null) {
					Main.enableCopy(t);
				}
				if (tv != null) {
					Main.enableCopy(tv);
				}
				Main.enableCopy(sp);
			}
		});
	}
	/**
	 * Shows a separate window with an empty three-column table inside a Group, then returns a
	 * second, new three-column table that is not placed in any scene.
	 */
	private static TreeTableView createTableViewSample() {
		Stage stage = new Stage();
		Scene scene = new Scene(new Group());
		stage.setTitle("Table View Sample");
		Label label = new Label("Address Book");

		TreeTableView table = new TreeTableView();

		TreeTableColumn firstNameCol = new TreeTableColumn("First Name");
		TreeTableColumn lastNameCol = new TreeTableColumn("Last Name");
		TreeTableColumn emailCol = new TreeTableColumn("Email");
		table.getColumns().addAll(firstNameCol, lastNameCol, emailCol);

		VBox vbox = new VBox();
		vbox.getChildren().addAll(table);

		((Group) scene.getRoot()).getChildren().addAll(table);

		stage.setScene(scene);
		stage.show();

		TreeTableView treeTableView = new TreeTableView();

		TreeTableColumn firstNameCol2 = new TreeTableColumn("First Name");
		TreeTableColumn lastNameCol2 = new TreeTableColumn("Last Name");
		TreeTableColumn emailCol2 = new TreeTableColumn("Email");
		treeTableView.getColumns().addAll(firstNameCol2, lastNameCol2, emailCol2);

		return treeTableView;

	}
	/**
	 * Builds the thread table for the dump and, the first time, counts threads per state into
	 * threadStateCount. Returns null when the dump has no thread list; the count array is stored
	 * only after the loop finishes.
	 */
	private static TreeTableView createThreadTreeTable(HeapDump2 heapDump) {
		TreeTableView<ThreadDump> treeTableView = new TreeTableView<ThreadDump>();
		treeTableView.setSortMode(TreeSortMode.ONLY_FIRST_LEVEL);
		treeTableView.setShowRoot(false);
		
		//Defining and setting up the columns
		final TreeTableColumn<ThreadDump, String> nameCol = new TreeTableColumn<>("Name");
		final TreeTableColumn<ThreadDump, String> stateCol = new TreeTableColumn<>("State");
		final TreeTableColumn<ThreadDump, Long> tidCol = new TreeTableColumn<>("Thread ID");
		final TreeTableColumn<ThreadDump, Integer> priCol = new TreeTableColumn<>("Priority");
		final TreeTableColumn<ThreadDump, Boolean> daemonCol = new TreeTableColumn<>("Daemon");
		final TreeTableColumn<ThreadDump, String> signatureCol = new TreeTableColumn<>("Method Source");

		// Constrained resizing spreads the table width across the columns, so no horizontal scroll
		// bar appears.
		treeTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
		//Defining cell value factories
		nameCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.name != null) {
							return new ReadOnlyObjectWrapper(threadDump.name);
						}
						else if (threadDump.getFrameRecord() != null) {
							return new ReadOnlyObjectWrapper("at " + threadDump.getFrameRecord().getStackFrame());
						}
						else if (threadDump.objectID != null) {
							return new ReadOnlyObjectWrapper("Variable : " + threadDump.objectName + " @ 0x" + Long.toHexString(threadDump.objectID));
						}
						else {
							return null;
						}
					}
				});

		stateCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getStateID() != 0) {
							return new ReadOnlyObjectWrapper(threadDump.getState());
						}
						else {
							return null;
						}
					}
				});

		tidCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Long>,
				ObservableValue<Long>>(){
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<ThreadDump, Long> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getTid() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getTid());
						}
						else {
							return null;
						}
					}
				});
		priCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Integer>,
				ObservableValue<Integer>>(){
					@Override
					public ObservableValue<Integer> call(TreeTableColumn.CellDataFeatures<ThreadDump, Integer> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getPriority() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getPriority());
						}
						else {
							return null;
						}
					}
				});
		daemonCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Boolean>,
				ObservableValue<Boolean>>(){
					@Override
					public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<ThreadDump, Boolean> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						return new SimpleBooleanProperty(threadDump.isDaemon());
					}
				});
		daemonCol.setCellFactory(new Callback<TreeTableColumn<ThreadDump, Boolean>,TreeTableCell<ThreadDump, Boolean>>() {
			@Override
			public TreeTableCell<ThreadDump, Boolean> call(TreeTableColumn<ThreadDump, Boolean> arg0) {
				CheckBoxTreeTableCell<ThreadDump, Boolean> cell = new CheckBoxTreeTableCell<ThreadDump, Boolean>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});

		signatureCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getFrameRecord() != null && threadDump.getFrameRecord().getSource() != null) {
							return new ReadOnlyObjectWrapper(threadDump.getFrameRecord().getSource());
						}
						else {
							return null;
						}
					}
				});
		
		//Adding the columns to the TableView
		treeTableView.getColumns().addAll(nameCol, stateCol, tidCol, priCol, daemonCol, signatureCol);

		// The tree here is built from ThreadDumpTreeItem nodes rather than plain TreeItem nodes.
		ThreadDumpTreeItem rootNode = new ThreadDumpTreeItem();
		treeTableView.setRoot(rootNode);

		ArrayList<ThreadDump> threads = heapDump.getThreadDump();
		if (threads == null) return null;
		int[] count = null;
		// Counting runs only when no counts exist yet, so a second call does not count the threads
		// again.
		if (heapDump.threadStateCount == null) {
			count = new int[ThreadDump.stateCode.length];
		}
		for (ThreadDump threadDump : threads) {
			if (count != null) {
				// getStateIndex picks the slot. The array has ThreadDump.stateCode.length slots,
				// so every index must stay below that length.
				count[threadDump.getStateIndex()]++;
			}
			ThreadDumpTreeItem item = new ThreadDumpTreeItem(threadDump);
			rootNode.getChildren().add(item); //adding all the threads to the thread node.
			if (threadDump.stackFrame != null) {
				for (ThreadDump stackFrame : threadDump.stackFrame) {
					ThreadDumpTreeItem ti = new ThreadDumpTreeItem(stackFrame);
					item.getChildren().add(ti);
					if (stackFrame.localVariables != null) {
						for (Long objectID : stackFrame.localVariables) {
							if (objectID == null) continue;
							try {
								ti.getChildren().add(new ThreadDumpTreeItem(new ThreadDump(objectID, heapDump.getObjectNameFromID(objectID))));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}	
		// Stored only on a counting pass; an array left by an earlier call is kept as it is.
		if (count != null) {
			heapDump.threadStateCount = count;
		}
		return treeTableView;
	}
	/**
	 * Same thread table for HeapDump, without state counting or constrained resizing. Returns null
	 * when there is no thread list.
	 */
	private static TreeTableView createThreadTreeTable(HeapDump heapDump) {
		TreeTableView<ThreadDump> treeTableView = new TreeTableView<ThreadDump>();
		treeTableView.setSortMode(TreeSortMode.ONLY_FIRST_LEVEL);
		treeTableView.setShowRoot(false);
		
		//Defining and setting up the columns
		final TreeTableColumn<ThreadDump, String> nameCol = new TreeTableColumn<>("Name");
		final TreeTableColumn<ThreadDump, String> stateCol = new TreeTableColumn<>("State");
		final TreeTableColumn<ThreadDump, Long> tidCol = new TreeTableColumn<>("Thread ID");
		final TreeTableColumn<ThreadDump, Integer> priCol = new TreeTableColumn<>("Priority");
		final TreeTableColumn<ThreadDump, Boolean> daemonCol = new TreeTableColumn<>("Daemon");
		final TreeTableColumn<ThreadDump, String> signatureCol = new TreeTableColumn<>("Method Source");

		//Defining cell value factories
		nameCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.name != null) {
							return new ReadOnlyObjectWrapper(threadDump.name);
						}
						else if (threadDump.getFrameRecord() != null) {
							return new ReadOnlyObjectWrapper("at " + threadDump.getFrameRecord().getStackFrame());
						}
						else if (threadDump.objectID != null) {
							return new ReadOnlyObjectWrapper("Variable : " + threadDump.objectName + " @ 0x" + Long.toHexString(threadDump.objectID));
						}
						else {
							return null;
						}
					}
				});

		stateCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getStateID() != 0) {
							return new ReadOnlyObjectWrapper(threadDump.getState());
						}
						else {
							return null;
						}
					}
				});

		tidCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Long>,
				ObservableValue<Long>>(){
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<ThreadDump, Long> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getTid() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getTid());
						}
						else {
							return null;
						}
					}
				});
		priCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Integer>,
				ObservableValue<Integer>>(){
					@Override
					public ObservableValue<Integer> call(TreeTableColumn.CellDataFeatures<ThreadDump, Integer> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getPriority() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getPriority());
						}
						else {
							return null;
						}
					}
				});
		daemonCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Boolean>,
				ObservableValue<Boolean>>(){
					@Override
					public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<ThreadDump, Boolean> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						return new SimpleBooleanProperty(threadDump.isDaemon());
					}
				});
		daemonCol.setCellFactory(new Callback<TreeTableColumn<ThreadDump, Boolean>,TreeTableCell<ThreadDump, Boolean>>() {
			@Override
			public TreeTableCell<ThreadDump, Boolean> call(TreeTableColumn<ThreadDump, Boolean> arg0) {
				CheckBoxTreeTableCell<ThreadDump, Boolean> cell = new CheckBoxTreeTableCell<ThreadDump, Boolean>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});

		signatureCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getFrameRecord() != null && threadDump.getFrameRecord().getSource() != null) {
							return new ReadOnlyObjectWrapper(threadDump.getFrameRecord().getSource());
						}
						else {
							return null;
						}
					}
				});
		
		//Adding the columns to the TableView
		treeTableView.getColumns().addAll(nameCol, stateCol, tidCol, priCol, daemonCol, signatureCol);

		ThreadDumpTreeItem rootNode = new ThreadDumpTreeItem();
		treeTableView.setRoot(rootNode);

		ArrayList<ThreadDump> threads = heapDump.getThreadDump();
		if (threads == null) return null;
		// Same three-level build as the HeapDump2 overload: threads, then frames, then non-null
		// local variables, with a failing name lookup leaving out only that variable.
		for (ThreadDump threadDump : threads) {
			ThreadDumpTreeItem item = new ThreadDumpTreeItem(threadDump);
			rootNode.getChildren().add(item); //adding all the threads to the thread node.
			if (threadDump.stackFrame != null) {
				for (ThreadDump stackFrame : threadDump.stackFrame) {
					ThreadDumpTreeItem ti = new ThreadDumpTreeItem(stackFrame);
					item.getChildren().add(ti);
					if (stackFrame.localVariables != null) {
						for (Long objectID : stackFrame.localVariables) {
							if (objectID == null) continue;
							try {
								ti.getChildren().add(new ThreadDumpTreeItem(new ThreadDump(objectID, heapDump.getObjectNameFromID(objectID))));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}	
		return treeTableView;
	}

	/**
	 * Builds the lazily loaded object table used by every object window. obj goes to the root
	 * LoadOnDemandTreeItem: an int array hides the root row, and any other object keeps the root
	 * row, named 'this', visible.
	 */
	private LODTreeTableView createObjectTreeTable(HeapDump2 heapDump, Object obj) {
		LODTreeTableView<Object> treeTableView = new LODTreeTableView<>(this);
		treeTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
		final TreeTableColumn<Object, String> nameCol = new TreeTableColumn<>("Name");
		final TreeTableColumn<Object, Object> valueCol = new TreeTableColumn<>("value");
		final TreeTableColumn<Object, String> typeCol = new TreeTableColumn<>("Type");
		final TreeTableColumn<Object, Long> sizeCol = new TreeTableColumn<>("Size");
		final TreeTableColumn<Object, Long> retainCol = new TreeTableColumn<>("Retain");

		nameCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<Object, String>,
				ObservableValue<String>>(){
					
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<Object, String> p) {
						// Each column factory returns an empty wrapper for a missing cell, item or
						// field, which renders as a blank cell instead of failing.
						if (p == null) return new ReadOnlyObjectWrapper();
						LoadOnDemandTreeItem item = (LoadOnDemandTreeItem) p.getValue();
						if (item == null) return new ReadOnlyObjectWrapper();
						if (item.getName() == null) {
							return new ReadOnlyObjectWrapper();
						}
						else {
							return new ReadOnlyObjectWrapper(item.getName());
						}
					}
				});
		typeCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<Object, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<Object, String> p) {
						if (p == null) return new ReadOnlyObjectWrapper();
						LoadOnDemandTreeItem item = (LoadOnDemandTreeItem) p.getValue();
						if (item == null) return new ReadOnlyObjectWrapper();
						// Each branch wraps either getType or nothing, so a null type gives a
						// blank cell.
						if (item.getType() != null) {
							return new ReadOnlyObjectWrapper(item.getType());
						}
						else if (item.getValue() == null) {
							return new ReadOnlyObjectWrapper();
						}
						else {
							return new ReadOnlyObjectWrapper(item.getType());
						}
					}
				});
		valueCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<Object, Object>,
				ObservableValue<Object>>(){
					@Override
					public ObservableValue<Object> call(TreeTableColumn.CellDataFeatures<Object, Object> p) {
						if (p == null) return null;
						LoadOnDemandTreeItem item = (LoadOnDemandTreeItem) p.getValue();
						if (item == null) return null;
						// A failure while reading an object's value is printed and leaves the cell
						// empty.
						try {
							return new ReadOnlyObjectWrapper(item.getObjectValue());
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				});
		sizeCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<Object, Long>,
				ObservableValue<Long>>(){
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<Object, Long> p) {
						if (p == null) return new ReadOnlyObjectWrapper();
						LoadOnDemandTreeItem item = (LoadOnDemandTreeItem) p.getValue();
						if (item == null) return new ReadOnlyObjectWrapper();
						// Size is shown only for items that hold a value; SizeCell controls how it
						// is rendered.
						if (item.getValue() == null) {
							return new ReadOnlyObjectWrapper();
						}
						else {
							return new ReadOnlyObjectWrapper(item.getSize());
						}
					}
				});
		sizeCol.setCellFactory(column -> new SizeCell());

		retainCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<Object, Long>,
				ObservableValue<Long>>(){
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<Object, Long> p) {
						if (p == null) return new ReadOnlyObjectWrapper();
						LoadOnDemandTreeItem item = (LoadOnDemandTreeItem) p.getValue();
						if (item == null) return new ReadOnlyObjectWrapper();
						if (item.getRetain() == null) {
							return new ReadOnlyObjectWrapper();
						}
						else {
							return new ReadOnlyObjectWrapper(item.getRetain());
						}
					}
				});
		retainCol.setCellFactory(column -> new RetainCell());

		// Descending retain order, together with the sort order set below, puts the largest
		// retainers first when the table opens.
		retainCol.setSortType(TreeTableColumn.SortType.DESCENDING);
		
		
		//Adding the columns to the TableView
		treeTableView.getColumns().addAll(retainCol, typeCol, sizeCol, valueCol, nameCol);

		LoadOnDemandTreeItem rootNode = new LoadOnDemandTreeItem(heapDump, obj, treeTableView, "this");
		treeTableView.setRoot(rootNode);
		if (obj instanceof int[]) treeTableView.setShowRoot(false);
		treeTableView.getSortOrder().setAll(retainCol);

		return treeTableView;
	}
	
	/**
	 * Pie chart of thread counts per state, labeled from ThreadDump.stateString at the same index;
	 * zero counts get no slice. Counts {0, 3, 1} give two slices at 75.0% and 25.0%. A null array
	 * gives null, which showThreadDump leaves out of the window.
	 */
	public PieChart createThreadPieChart(int[] data) {
		if (data == null) return null;
		ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
		int total = 0;
		for (int i = 0; i < data.length; i++) {
			// Skipping zeros means total is 0 only when there are no slices, so the percentage
			// division below never runs with total 0.
			if (data[i] == 0) continue;
			try {
				pieChartData.add(new PieChart.Data(ThreadDump.stateString[i], data[i]));
				total += data[i];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final PieChart chart = new PieChart(pieChartData);
		chart.setTitle("Java Thread Dump");

		for (final PieChart.Data pieData : chart.getData()) {
			pieData.nameProperty().bind(
					Bindings.concat(
							pieData.getName(), " : ", 
							NumberFormat.getInstance().format(pieData.pieValueProperty().longValue()) + " (" + String.format("%.1f%%", 100.0*pieData.getPieValue()/total) + ")")
					);
			// Same hover motion as the suspect charts: out by the slice's center offset and back
			// over two 500 ms cycles.
			pieData.getNode().addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent e) {
					pieData.getNode().removeEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, this);
					final EventHandler<MouseEvent> ev = this;
					Bounds b1 = pieData.getNode().getBoundsInLocal();
					// The offset is the center of the slice's local bounds: a slice spanning x
					// from 100 to 160 gives 30 + 100 = 130.
					final double newX = b1.getWidth()/2 + b1.getMinX();
					final double newY = b1.getHeight()/2 + b1.getMinY();
					pieData.getNode().setTranslateX(0);
					pieData.getNode().setTranslateY(0);
					final TranslateTransition tt = new TranslateTransition(Duration.millis(500), pieData.getNode());
					tt.setByX(newX);
					tt.setByY(newY);
					tt.setAutoReverse(true);
					tt.setCycleCount(2);
					tt.setOnFinished(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent arg0) {
							pieData.getNode().addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, ev);							
						}
					});
					tt.play();
				}
			});

		}
		return chart;
	}
	
	/**
	 * Starts the suspect chart at node. A secondary (right) click anywhere on the chart goes up
	 * one level, using the node kept in the chart's user data, and does nothing at the top level.
	 */
	public PieChart createPieChartDrillDown(DefaultMutableTreeNode node, HeapDump2 heapDump) {
		PieChart chart = new PieChart();
		setPieData(chart, heapDump, node);
		chart.setTitle("Java Heap Leak Suspects");
		chart.setOnMouseClicked(event -> {
			if (event.getButton() != MouseButton.SECONDARY) return;
			// The chart's user data is the node most recently passed to setPieData.
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) chart.getUserData();
			if (n.getParent() == null) return;
			setPieData(chart, heapDump, (DefaultMutableTreeNode)n.getParent());
		});
		return chart;
	}
	/**
	 * Fills the chart with one slice per child of node, sized by retained bytes, plus Other for
	 * the rest of the reference size. The reference size is the whole heap at the top node and the
	 * retained size of the node's own object below it.
	 */
	public void setPieData(PieChart chart, HeapDump2 heapDump, DefaultMutableTreeNode node) {
		long heapSize = heapDump.heapSize;
		if (node.getParent() == null) {
			chart.setTitle("Java Heap Leak Suspects");
		}
		else if (node.getUserObject() != null && node.getUserObject() instanceof Integer) {
			int index = (Integer)node.getUserObject();
			try {
				chart.setTitle("Java Heap Leak Suspects in " + heapDump.getObjectName(index));
				// If the name lookup fails, the title stays as it was and heapSize stays at the
				// whole heap.
				heapSize = heapDump.retained[index];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Kept so the right-click handler knows which level is shown.
		chart.setUserData(node);
		ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
		int childCount = node.getChildCount();
		// The sum of the listed children's retained sizes. The "Other" slice is the remainder left
		// after them.
		long total = 0;
		for (int i = 0; i < childCount; i++) {
			try {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
				Integer index = (Integer)childNode.getUserObject();
				// The slice name is the object index as text, read back after setData to identify
				// the slice. With a reference size of 1000 and children retaining 400 and 250, the
				// slices are 400, 250 and Other 350.
				PieChart.Data data = new PieChart.Data(index.toString(), heapDump.retained[index]);
				pieChartData.add(data);
				total += heapDump.retained[index];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (heapSize - total > 0) {
			pieChartData.add(new PieChart.Data("Other", heapSize - total));
		}
		// Slice nodes exist only once the data is in the chart, so the loop below runs after
		// setData.
		chart.setData(pieChartData);

		for (final PieChart.Data pieData : chart.getData()) {
			// slice names hold the object index; "Other" has none
			int index = -1;
			try {
				index = Integer.parseInt(pieData.getName());
			}catch (Exception e) {
			}
			// The name is parsed before the binding below replaces it with display text. Other
			// stays at -1 and keeps its plain label.
			if (index >= 0) {
				pieData.getNode().setUserData(index);
				try {
					// Percentages use this level's reference size: 400 out of 1000 shows 40.0%.
					pieData.nameProperty().bind(
							Bindings.concat(heapDump.getObjectName(index), "\n", 
									NumberFormat.getInstance().format(pieData.pieValueProperty().longValue()), " bytes (" + 
									String.format("%.1f%%", 100.0*pieData.getPieValue()/heapSize) + ")"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Same hover motion as in createThreadPieChart.
			pieData.getNode().addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent e) {
					pieData.getNode().removeEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, this);
					final EventHandler<MouseEvent> ev = this;
					Bounds b1 = pieData.getNode().getBoundsInLocal();
					final double newX = b1.getWidth()/2 + b1.getMinX();
					final double newY = b1.getHeight()/2 + b1.getMinY();
					pieData.getNode().setTranslateX(0);
					pieData.getNode().setTranslateY(0);
					final TranslateTransition tt = new TranslateTransition(Duration.millis(500), pieData.getNode());
					tt.setByX(newX);
					tt.setByY(newY);
					tt.setAutoReverse(true);
					tt.setCycleCount(2);
					tt.setOnFinished(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent arg0) {
							pieData.getNode().addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, ev);							
						}
					});
					tt.play();
				}
			});
			// A left click drills down only for slices whose mapped node has children; Other looks
			// up key -1. Slices with no mapped node or no children get no click handler.
			DefaultMutableTreeNode n = heapDump.suspectTreeNodeMap.get(index);
			if (n == null || n.getChildCount() == 0) continue;
			pieData.getNode().setOnMouseClicked(event -> {
				if (event.getButton() != MouseButton.PRIMARY) return;
				setPieData(chart, heapDump, n);
			});
		}
	}
	/**
	 * Same copy and drag set-up for a plain TableView, with rows getting a TableRowDragHandler.
	 * For the key/value tables, each copied line is a Map.Entry's toString.
	 */
	public static void enableCopy(final TableView t) {
		t.setOnKeyPressed(e-> {
			if(e.getCode() == KeyCode.C && e.isControlDown()) {
				ClipboardContent content = new ClipboardContent();
				ObservableList l = t.getSelectionModel().getSelectedItems();
				StringBuilder sb = new StringBuilder();
				for (Object object : l) {
					sb.append(object.toString()).append('\n');
				}
				content.putString(sb.toString());
				Clipboard.getSystemClipboard().setContent(content);
			}
		});
		
		t.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		t.setRowFactory(tv -> {
			TableRow row = new TableRow();
			row.setOnDragDetected(new TableRowDragHandler(t));
			return row;
		});
	}
	
	/**
	 * Thread table built from plain TreeItem nodes over getThreadDump, with no state counting. It
	 * expects a non-null thread list.
	 */
	private static TreeTableView createThreadTreeTableOld(HeapDump heapDump) {
		TreeTableView<ThreadDump> treeTableView = new TreeTableView<ThreadDump>();
		treeTableView.setSortMode(TreeSortMode.ONLY_FIRST_LEVEL);
		treeTableView.setShowRoot(false);
		
		//Defining and setting up the columns
		TreeTableColumn<ThreadDump, String> nameCol = new TreeTableColumn<>("Name");
		TreeTableColumn<ThreadDump, String> stateCol = new TreeTableColumn<>("State");
		TreeTableColumn<ThreadDump, Long> tidCol = new TreeTableColumn<>("Thread ID");
		TreeTableColumn<ThreadDump, Integer> priCol = new TreeTableColumn<>("Priority");
		TreeTableColumn<ThreadDump, Boolean> daemonCol = new TreeTableColumn<>("Daemon");
		TreeTableColumn<ThreadDump, String> signatureCol = new TreeTableColumn<>("Method Source");

		//Defining cell value factories
		nameCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.name != null) {
							return new ReadOnlyObjectWrapper(threadDump.name);
						}
						else if (threadDump.getFrameRecord() != null) {
							return new ReadOnlyObjectWrapper("at " + threadDump.getFrameRecord().getStackFrame());
						}
						else if (threadDump.objectID != null) {
							return new ReadOnlyObjectWrapper("Variable : " + threadDump.objectName + " @ 0x" + Long.toHexString(threadDump.objectID));
						}
						else {
							return null;
						}
					}
				});

		stateCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getStateID() != 0) {
							return new ReadOnlyObjectWrapper(threadDump.getState());
						}
						else {
							return null;
						}
					}
				});

		tidCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Long>,
				ObservableValue<Long>>(){
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<ThreadDump, Long> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getTid() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getTid());
						}
						else {
							return null;
						}
					}
				});
		priCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Integer>,
				ObservableValue<Integer>>(){
					@Override
					public ObservableValue<Integer> call(TreeTableColumn.CellDataFeatures<ThreadDump, Integer> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getPriority() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getPriority());
						}
						else {
							return null;
						}
					}
				});
		daemonCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Boolean>,
				ObservableValue<Boolean>>(){
					@Override
					public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<ThreadDump, Boolean> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						return new SimpleBooleanProperty(threadDump.isDaemon());
					}
				});
		daemonCol.setCellFactory(new Callback<TreeTableColumn<ThreadDump, Boolean>,TreeTableCell<ThreadDump, Boolean>>() {
			@Override
			public TreeTableCell<ThreadDump, Boolean> call(TreeTableColumn<ThreadDump, Boolean> arg0) {
				CheckBoxTreeTableCell<ThreadDump, Boolean> cell = new CheckBoxTreeTableCell<ThreadDump, Boolean>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});

		signatureCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getFrameRecord() != null && threadDump.getFrameRecord().getSource() != null) {
							return new ReadOnlyObjectWrapper(threadDump.getFrameRecord().getSource());
						}
						else {
							return null;
						}
					}
				});
		
		//Adding the columns to the TableView
		treeTableView.getColumns().addAll(nameCol, stateCol, tidCol, priCol, daemonCol, signatureCol);

		TreeItem<ThreadDump> rootNode = new TreeItem<ThreadDump>();
		treeTableView.setRoot(rootNode);

		ArrayList<ThreadDump> threads = heapDump.getThreadDump();
		// Threads, their frames, then non-null local variables, as in the other thread table
		// builders.
		for (ThreadDump threadDump : threads) {
			TreeItem<ThreadDump> item = new TreeItem<>(threadDump);
			rootNode.getChildren().add(item); //adding all the threads to the thread node.
			if (threadDump.stackFrame != null) {
				for (ThreadDump stackFrame : threadDump.stackFrame) {
					TreeItem ti = new TreeItem(stackFrame);
					item.getChildren().add(ti);
					if (stackFrame.localVariables != null) {
						for (Long objectID : stackFrame.localVariables) {
							if (objectID == null) continue;
							try {
								ti.getChildren().add(new TreeItem(new ThreadDump(objectID, heapDump.getObjectNameFromID(objectID))));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}	
		return treeTableView;
	}
	/**
	 * Raw-typed thread table with plain TreeItem nodes. It also expects a non-null thread list.
	 */
	private static TreeTableView createThreadTreeTableOLD(HeapDump heapDump) {
		TreeTableView<ThreadDump> treeTableView = new TreeTableView<ThreadDump>();
		treeTableView.setSortMode(TreeSortMode.ONLY_FIRST_LEVEL);
		treeTableView.setShowRoot(false);

		//Defining and setting up the columns
		TreeTableColumn<ThreadDump, String> nameCol = new TreeTableColumn<>("Name");
		TreeTableColumn<ThreadDump, String> stateCol = new TreeTableColumn<>("State");
		TreeTableColumn<ThreadDump, Long> tidCol = new TreeTableColumn<>("Thread ID");
		TreeTableColumn<ThreadDump, Integer> priCol = new TreeTableColumn<>("Priority");
		TreeTableColumn<ThreadDump, Boolean> daemonCol = new TreeTableColumn<>("Daemon");
		TreeTableColumn<ThreadDump, String> signatureCol = new TreeTableColumn<>("Method Source");

		//Defining cell value factories

		nameCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.name != null) {
							return new ReadOnlyObjectWrapper(threadDump.name);
						}
						else if (threadDump.getFrameRecord() != null) {
							return new ReadOnlyObjectWrapper("at " + threadDump.getFrameRecord().getStackFrame());
						}
						else if (threadDump.objectID != null) {
							return new ReadOnlyObjectWrapper("Variable : " + threadDump.objectName + " @ 0x" + Long.toHexString(threadDump.objectID));
						}
						else {
							return null;
						}
					}
				});

		stateCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getStateID() != 0) {
							return new ReadOnlyObjectWrapper(threadDump.getState());
						}
						else {
							return null;
						}
					}
				});

		tidCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Long>,
				ObservableValue<Long>>(){
					@Override
					public ObservableValue<Long> call(TreeTableColumn.CellDataFeatures<ThreadDump, Long> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getTid() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getTid());
						}
						else {
							return null;
						}
					}
				});
		priCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Integer>,
				ObservableValue<Integer>>(){
					@Override
					public ObservableValue<Integer> call(TreeTableColumn.CellDataFeatures<ThreadDump, Integer> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getPriority() > 0) {
							return new ReadOnlyObjectWrapper(threadDump.getPriority());
						}
						else {
							return null;
						}
					}
				});
		daemonCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, Boolean>,
				ObservableValue<Boolean>>(){
					@Override
					public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<ThreadDump, Boolean> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						return new SimpleBooleanProperty(threadDump.isDaemon());
					}
				});
		daemonCol.setCellFactory(new Callback<TreeTableColumn<ThreadDump, Boolean>,TreeTableCell<ThreadDump, Boolean>>() {
			@Override
			public TreeTableCell<ThreadDump, Boolean> call(TreeTableColumn<ThreadDump, Boolean> arg0) {
				CheckBoxTreeTableCell<ThreadDump, Boolean> cell = new CheckBoxTreeTableCell<ThreadDump, Boolean>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}
		});

		signatureCol.setCellValueFactory(
				new Callback<TreeTableColumn.CellDataFeatures<ThreadDump, String>,
				ObservableValue<String>>(){
					@Override
					public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<ThreadDump, String> cellData) {
						TreeItem<ThreadDump> treeItem = cellData.getValue();
						ThreadDump threadDump = treeItem.getValue();
						if (threadDump.getFrameRecord() != null && threadDump.getFrameRecord().getSource() != null) {
							return new ReadOnlyObjectWrapper(threadDump.getFrameRecord().getSource());
						}
						else {
							return null;
						}
					}
				});

		//Adding the columns to the TableView
		treeTableView.getColumns().addAll(nameCol, stateCol, tidCol, priCol, daemonCol, signatureCol);

		// Raw TreeItem root holding no value; the root is hidden, so threads are the top rows.
		TreeItem rootNode = new TreeItem();
		treeTableView.setRoot(rootNode);

		ArrayList<ThreadDump> threads = heapDump.getThreadDump();
		for (ThreadDump threadDump : threads) {
			TreeItem item = new TreeItem(threadDump);
			rootNode.getChildren().add(item); //adding all the threads to the thread node.
			if (threadDump.stackFrame != null) {
				for (ThreadDump stackFrame : threadDump.stackFrame) {
					TreeItem ti = new TreeItem(stackFrame);
					item.getChildren().add(ti);
					if (stackFrame.localVariables != null) {
						for (Long objectID : stackFrame.localVariables) {
							if (objectID == null) continue;
							try {
								ti.getChildren().add(new TreeItem(new ThreadDump(objectID, heapDump.getObjectNameFromID(objectID))));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}	

		return treeTableView;
	}

	/**
	 * Registers the splash preloader, stores the arguments for the constructor, then hands control
	 * to the JavaFX launcher, which returns once the application exits.
	 */
	public static void main(String[] args) {
		// JavaFX starts the splash named by this property before the application.
		System.setProperty("javafx.preloader", SplashScreenPreloader.class.getName());
		setArgs(args);
		launch(args);
	}
	/**
	 * Must run before launch, because the constructor reads command.
	 */
	public static void setArgs(String[] args) {
		command = args;
	}
}
