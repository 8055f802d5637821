/*
 * Shows one primitive array as a two-column Swing table of index and value, revealing its rows
 * gradually. The constructor records the array length, setJTable opens a first window of about two
 * screens of rows, and addRow extends it one row at a time, so the table stays empty until one of
 * them runs.
 */
package com.ralnoro.jinwoo.heapdump;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ArrayTableModel extends AbstractTableModel implements LazyTableModel {

	static final String[] columnNames = new String[] { "Index", "Value" };
	private Object o;
	/**
	 * rowCount is the full array length and stays 0 for any unsupported object; currentRowCount is
	 * how many rows the table is told about and grows only up to rowCount.
	 */
	int rowCount = 0;
	int currentRowCount;

	public ArrayTableModel(Object o) {

		this.o = o;

		if (o instanceof int[]) {
			int[] ia = (int[]) o;
			rowCount = ia.length;
		} else if (o instanceof short[]) {
			short[] ia = (short[]) o;
			rowCount = ia.length;
		} else if (o instanceof long[]) {
			long[] ia = (long[]) o;
			rowCount = ia.length;
		} else if (o instanceof byte[]) {
			byte[] ia = (byte[]) o;
			rowCount = ia.length;
		} else if (o instanceof char[]) {
			char[] ia = (char[]) o;
			rowCount = ia.length;
		} else if (o instanceof float[]) {
			float[] ia = (float[]) o;
			rowCount = ia.length;
		} else if (o instanceof double[]) {
			double[] ia = (double[]) o;
			rowCount = ia.length;
		} else if (o instanceof boolean[]) {
			boolean[] ia = (boolean[]) o;
			rowCount = ia.length;
		} else {
			System.out.println("Unsupported type for ArrayTableModel : " + o);
		}
	}
	
	/**
	 * Once every row is revealed this does nothing; otherwise, growing from 40 to 41 rows fires an
	 * insert event for row index 40 alone.
	 */
	public void addRow() {
		if(currentRowCount < rowCount) {
			currentRowCount++;
			if(currentRowCount > rowCount) {
				currentRowCount = rowCount;
			}		
			fireTableRowsInserted(currentRowCount - 1, currentRowCount - 1);
			System.out.println("count=" + currentRowCount);
		}
	}	

	/**
	 * Column 0 reports Integer, since getValueAt boxes the row index; column 1 reports the wrapper
	 * class of element 0, such as Character for a char array.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		// An empty array has no row 0 to take the class of its values from.
		if (columnIndex == 1 && rowCount == 0) {
			return Object.class;
		}
		return getValueAt(0, columnIndex).getClass();
	}

	public int getRowCount() {
		return currentRowCount;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return rowIndex;
		}

		if (o instanceof int[]) {
			int[] ia = (int[]) o;
			return ia[rowIndex];
		} else if (o instanceof short[]) {
			short[] ia = (short[]) o;
			return ia[rowIndex];
		} else if (o instanceof long[]) {
			long[] ia = (long[]) o;
			return ia[rowIndex];
		} else if (o instanceof byte[]) {
			byte[] ia = (byte[]) o;
			return ia[rowIndex];
		} else if (o instanceof char[]) {
			char[] ia = (char[]) o;
			return ia[rowIndex];
		} else if (o instanceof float[]) {
			float[] ia = (float[]) o;
			return ia[rowIndex];
		} else if (o instanceof double[]) {
			double[] ia = (double[]) o;
			return ia[rowIndex];
		} else if (o instanceof boolean[]) {
			boolean[] ia = (boolean[]) o;
			return ia[rowIndex];
		} else {
			return null;
		}
	}

	public static void main(String[] args) {
		
	}

	@Override
	public void setJTable(JTable table) {
		// Needs the table already placed in a parent; a parent 400 pixels tall with rows 16 pixels
		// high gives a page of 25, so 50 rows are revealed first, or all of them if the array is
		// shorter.
		int pageSize = (int)(table.getParent().getSize().getHeight() / table.getRowHeight());
		if(rowCount > pageSize * 2) {
			currentRowCount = pageSize * 2;
		} else {
			currentRowCount = rowCount;
		}
	}

}
