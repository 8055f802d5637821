/*
 * Pairs a row-adding call with a method that hands the model its JTable.
 */
package com.ralnoro.jinwoo.heapdump;

import javax.swing.JTable;

public interface LazyTableModel {
	public void addRow();
	public void setJTable(JTable t);

}
