/*
 * Swing panel that takes an address typed into a text field and opens a non-modal dialog showing
 * what the heap dump returns for it. inspect parses the text, asks heapDump.getContent for the
 * value and picks a table model by the value's kind. A list whose first element is a Long, any
 * other list, a String, and everything else (treated as a primitive array) each get their own
 * model. Double-clicking a cell whose text starts with 0x calls inspect again, so references can
 * be followed from dialog to dialog.
 */
package com.ralnoro.jinwoo.heapdump;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class TestPanel extends JPanel {

	private HeapDump heapDump;
	private JTextField textField;

	public TestPanel(HeapDump heapDump) {
		this.heapDump = heapDump;

		textField = new JTextField();
		add(textField);
		textField.setColumns(10);

		JButton btnInspect = new JButton("Inspect");
		btnInspect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Failures are only printed, so a failed inspect leaves the panel as it was.
				try {
					inspect(textField.getText());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		add(btnInspect);

	}

	protected void inspect(String text) throws Exception {
		System.out.println("Address:" + text);
		long address;
		
		try {
			// Text starting with 0x or 0X is read as hex and anything else as decimal, e.g. 0x1F
			// and 31 give the same address. Text that does not parse is printed and ignored.
			if (text.startsWith("0x") || text.startsWith("0X"))
				address = Long.parseLong(text.substring(2), 16);
			else
				address = Long.parseLong(text);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Set only when the value is an ArrayList; otherwise it stays null and the checks below
		// fall through to the String or array branch.
		Object l = null;
		Object o = heapDump.getContent(address);


		if (o == null) {
			System.out.println("get content is null");
			return;
		}
		
		if (o instanceof ArrayList)
			l = (ArrayList) o;
		
		JTable table = null;

		if (l instanceof ArrayList) {
			// An empty list goes to FieldTableModel, because only a Long first element selects
			// ObjectArrayTableModel.
			if (((ArrayList) l).size() > 0 && ((ArrayList) l).get(0) instanceof Long)
				table = new JTable(new ObjectArrayTableModel((ArrayList)l));
			else
				table = new JTable(new FieldTableModel(l));
		} else if (o instanceof String) {
			table = new JTable(new Object[][] {{o}}, new Object[] {"Value"});
		} else {
			// Primitive array
			ArrayTableModel tm = new ArrayTableModel(o);
			table = new JTable(tm);
		}

		// With sorting on, view row indices can differ from model indices. rowAtPoint and
		// getValueAt below both use view indices, so they stay consistent.
		table.setAutoCreateRowSorter(true);

		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				super.mouseClicked(me);

				JTable table = (JTable) me.getSource();
				Point point = me.getPoint();
				int row = table.rowAtPoint(point);
				int column = table.columnAtPoint(point);
				// Only double clicks follow a value, and only strings starting with lowercase 0x
				// qualify, even though inspect itself also accepts 0X.
				if (me.getClickCount() == 2) {
					Object v = table.getValueAt(row, column);
					if (v instanceof String && ((String) v).startsWith("0x")) {
						try {
							inspect((String) v);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// The empty options array leaves the pane without buttons, and the non-modal dialog lets
		// several inspections stay open at once.
		JOptionPane pane = new JOptionPane(new InformationPanel(table, heapDump), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_OPTION, null, new Object[]{}, null);
		JDialog dialog = pane.createDialog(this, o.getClass().getName() + " @ " + text);
		dialog.setModal(false);
		dialog.setVisible(true);
		
		// A lazy model is given a reference back to its table only after the dialog is already
		// visible.
		if (table.getModel() instanceof LazyTableModel)
		{
			LazyTableModel tm = (LazyTableModel) table.getModel();
			tm.setJTable(table);
		}
	}

	public static void main(String[] args) {

	}
}
