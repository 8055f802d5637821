/*
 * Builds a Swing panel showing a throwable's message in a wrapping read-only area above a
 * scrollable read-only trace area. The Throwable constructor runs the no-argument constructor
 * first, which creates both areas, then fills them. printStackTrace appends the trace and recurses
 * through each cause. A hierarchy listener makes any enclosing dialog resizable.
 */
package com.ralnoro.jinwoo.util;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ErrorPanel extends JPanel {
	public ErrorPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only column 1 has weight, so extra width goes to the content column between the 5-pixel
		// margins.
		gridBagLayout.columnWidths = new int[]{5, 406, 5, 0};
		gridBagLayout.rowHeights = new int[] {5, 16, 10, 177, 5, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		// Row 3 weighs 20 against row 1's 1, so 210 spare pixels give 200 to the trace area and 10
		// to the message.
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, 20.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		scrollPane_message = new JScrollPane();
		scrollPane_message.setBorder(null);
		GridBagConstraints gbc_scrollPane_message = new GridBagConstraints();
		gbc_scrollPane_message.insets = new Insets(0, 0, 5, 5);
		gbc_scrollPane_message.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_message.gridx = 1;
		gbc_scrollPane_message.gridy = 1;
		add(scrollPane_message, gbc_scrollPane_message);
		
		lblErrormessage = new JTextArea("");
		// The panel background lets the message area blend into the panel while its text stays
		// selectable.
		lblErrormessage.setBackground((Color) UIManager.getLookAndFeelDefaults().get("Panel.background"));
		lblErrormessage.setLineWrap(true);
		scrollPane_message.setViewportView(lblErrormessage);
		lblErrormessage.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 5);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 1;
		gbc_scrollPane.gridy = 3;
		add(scrollPane, gbc_scrollPane);
		
		textArea = new JTextArea();
		textArea.setRows(20);
		textArea.setTabSize(3);
		scrollPane.setViewportView(textArea);
		textArea.setEditable(false);
		
		// Make the enclosing dialog resizable once the panel is shown in one
		addHierarchyListener(new HierarchyListener() {
			// Fires on every hierarchy change; the isResizable check skips dialogs that are
			// already resizable.
			public void hierarchyChanged(HierarchyEvent e) {
				Window window = SwingUtilities.getWindowAncestor(ErrorPanel.this);
				if (window instanceof Dialog) {
					Dialog dialog = (Dialog) window;
					if (!dialog.isResizable())
						dialog.setResizable(true);
				}
			}
		});

	}

	/**
	 * These constructors skip the no-argument setup, so both text areas stay null and the getters
	 * return null.
	 */
	public ErrorPanel(LayoutManager layout) {
		super(layout);
	}

	public ErrorPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public ErrorPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}
	
	public ErrorPanel(Throwable e) {
		this();
		lblErrormessage.setText(e.getMessage());
		printStackTrace(textArea, e, "");
	}
	
	/**
	 * Writes header plus e.toString(), then one tab-indented "at" line per frame, then recurses on
	 * the cause with a "Caused by: " header.
	 */
	public static void printStackTrace(JTextArea textArea, Throwable e, String header) {
		StackTraceElement[] stackTrace = e.getStackTrace();
	    StringBuilder sb = new StringBuilder(header + e.toString());
	    sb.append(lineSeparator);
		
	    for (StackTraceElement traceElement : stackTrace) {
	    	sb.append("\tat " + traceElement);
	    	sb.append(lineSeparator);
	    }
	    
	    // Appending keeps earlier text, so each cause lands below the throwable that wraps it.
	    textArea.append(sb.toString());
	    
	    Throwable cause = e.getCause();
	    if (cause != null)
	    	printStackTrace(textArea, cause, "Caused by: ");
	    
	    // Runs at every recursion level and scrolls the view back to the first line.
	    textArea.setCaretPosition(0);
	}
	
	public static void main(String[] args) {
	}
	public JTextArea getTextArea() {
		return textArea;
	}
	public JTextArea getLblErrormessage() {
		return lblErrormessage;
	}
	
	/**
	 * Read once at class load and used as the line ending in printStackTrace.
	 */
	public static String lineSeparator =  System.getProperty("line.separator");
	public static String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * Holds the formatted stack trace.
	 */
	private JTextArea textArea;
	/**
	 * Holds the throwable's message, shown in row 1.
	 */
	private JTextArea lblErrormessage;
	private JScrollPane scrollPane_message;
}
