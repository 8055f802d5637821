/*
 * Swing panel that puts a JTable in a scroll pane filling the centre of a BorderLayout. The table
 * comes from the caller, along with a HeapDump, or is created empty.
 */
package com.ralnoro.jinwoo.heapdump;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class InformationPanel extends JPanel {

	private JTable table;
	
	private HeapDump heapDump;
	
	private File file;
	
	////////////////////////////////////////////////////////////////////////////
	
	private String[] columnNames = new String[]{"Property","Value"};

	/**
	 * Create the panel.
	 */
	public InformationPanel() {
		buildUI();
	}
	
	public InformationPanel(JTable table, HeapDump heapDump) {
		this.table = table;
		this.heapDump = heapDump;
		buildUI();
	}

	/**
	 * The constructors call this once, after the table field is assigned. A table supplied by the
	 * caller is therefore placed in the scroll pane, and only a missing one is replaced by an
	 * empty JTable.
	 */
	public void buildUI() {
		setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);
		
		if (table == null) {
			table = new JTable();
		}
		scrollPane.setViewportView(table);
	}

	public InformationPanel(HeapDump heapDump2, File file) {
		super();
		if (true) {
			throw new Error("Unresolved compilation problem: \n" + 
					"\tThe method iterator() is undefined for the type Map<String,String>\n");
		}
	}

	public static void main(String[] args) {

	}
}
