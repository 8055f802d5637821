/*
 * Adapts a list of FieldDump entries to a Swing table: each row is one entry, and the three
 * columns read its name, type and value in the order of columnNames.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Shows the fields of an instance, one row per FieldDump with its name, type and value.
 */
public class FieldTableModel extends AbstractTableModel {

	static final String[] columnNames = { "Name", "Type", "Value" };
	private ArrayList<FieldDump> fields;

	public FieldTableModel(Object list) {
		// Unchecked cast: an argument that is not an ArrayList throws here, and wrong element
		// types throw only when a row is read.
		fields = (ArrayList<FieldDump>) list;
	}

	public int getRowCount() {
		return fields.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		FieldDump field = fields.get(rowIndex);
		try {
			switch (columnIndex) {
			case 0:
				return field.getFieldName();
			case 1:
				return field.getFieldType();
			default:
				return field.getFieldValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
