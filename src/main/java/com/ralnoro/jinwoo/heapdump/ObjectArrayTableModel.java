/*
 * Shows a list of long addresses as Index and Address rows, revealing them gradually: setJTable
 * shows two screens of rows and each addRow call shows one more, up to the list size. getRowCount
 * reports only the revealed rows. An address of 0 reads as null, and any other address as
 * 0x-prefixed hex.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings({
		"unchecked", "rawtypes"
})
public class ObjectArrayTableModel extends AbstractTableModel implements LazyTableModel {

	static final String[] columnNames={
			"Index", "Address"
	};

	private ArrayList<Long> addresses;
	int rowCount=0;
	// Rows revealed so far; setJTable and addRow never set it above rowCount.
	private int currentRowCount;

	public ObjectArrayTableModel(ArrayList list) {
		this.addresses=list;
		rowCount=list.size();
	}

	public Class getColumnClass(int columnIndex) {
		// Column 0 holds the Integer row index and column 1 the address text, so an empty list
		// has column classes too.
		return columnIndex == 0 ? Integer.class : String.class;
	}

	public int getRowCount() {
		return currentRowCount;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0)
			return rowIndex;
		long v=addresses.get(rowIndex);
		if (v == 0)
			return "null";
		return "0x" + Long.toHexString(v);

	}


	public static void main(String[] args) {

	}

	@Override
	public void addRow() {
		if (currentRowCount < rowCount) {
			currentRowCount++;
			if (currentRowCount > rowCount) {
				currentRowCount=rowCount;
			}
			System.out.println("count=" + currentRowCount);
		}
	}

	@Override
	public void setJTable(JTable t) {
		// Rows that fit in the table's parent, e.g. a 320-pixel viewport with 16-pixel rows gives
		// 20, so 40 rows are shown at first.
		int pageSize=(int) (t.getParent().getSize().getHeight() / t.getRowHeight());
		if (rowCount > pageSize * 2) {
			currentRowCount=pageSize * 2;
		} else {
			currentRowCount=rowCount;
		}

	}
}
