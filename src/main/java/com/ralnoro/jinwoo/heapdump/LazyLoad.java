/*
 * Shows a read-only three-column JTable that fills itself page by page. The constructor adds a
 * first page of 50 generated rows, and a listener on the vertical scroll bar's model queues
 * another page whenever the view nears the bottom. Rows are numbered continuously through
 * currentPage, and the number typed in the text field caps how far loading goes. The frame is
 * built on the Swing event thread, and scroll-bar changes queue their loads back onto that thread.
 */
package com.ralnoro.jinwoo.heapdump;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class LazyLoad extends JFrame {

    public static void main(String[] args) {
        // The frame is built, shown and filled on the event thread, as Swing requires.
        SwingUtilities.invokeLater(LazyLoad::new);
    }

    /**
     * Index of the next page to add; loadData reads and increments it, so page k holds rows k*50
     * to k*50+49.
     */
    int currentPage = 0;
    int loadPerPage = 50;
    /**
     * Set for the length of one loadData call, so a nested call returns at once instead of adding
     * a second page.
     */
    boolean isLoading = false;

    JPanel body;
    JPanel headerPanel;

    JTable theTable;
    DefaultTableModel dtm;
    JScrollPane scrollPane;
    JTextField inputLimit;

    public LazyLoad() {
        setTitle("JTable Lazy Loading");
        setResizable(false);

        setPreferredSize(new Dimension(640, 480));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        body = new JPanel(new BorderLayout());

        inputLimit = new JTextField("1000000");
        inputLimit.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));

        headerPanel.add(new JLabel("Limit Data"), BorderLayout.WEST);
        headerPanel.add(inputLimit, BorderLayout.CENTER);

        body.add(headerPanel, BorderLayout.NORTH);

        dtm = new DefaultTableModel(new Object[][] {}, new String[] { "Kolom 1", "Kolom 2", "Kolom 3" }) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        theTable = new JTable(dtm);
        scrollPane = new JScrollPane(theTable);

       body.add( scrollPane, BorderLayout.CENTER);
        getContentPane().add(body, BorderLayout.CENTER);

        pack();

        setLocationRelativeTo(null);

        setVisible(true);

        // The first page is added before the scroll listener exists, so the listener only reacts
        // to scrolling over rows already present.
        loadData();

        setupLazyLoad();
    }

    void loadData() {
        if (isLoading) {
            return;
        }
        System.out.println("Load more data");

        // If the field's text is not an int, limit stays 0, the row-count check is skipped and a
        // page is still added.
        int limit = 0;
        try {
            limit = Integer.parseInt(inputLimit.getText());

            // Checked once per page, so with a limit of 120 the table stops at 150 rows: at 100
            // rows a page is added, and at 150 loading stops.
            if (theTable.getRowCount() >= limit) {
                return;
            }
        } catch (Exception e) {
        }

        isLoading = true;

        // Digit length berdasarkan limit data
        int p = (int) Math.ceil(Math.log10(limit));
        // Padding width example: a limit of 1000000 gives log10 6, so row 7 prints as Baris
        // 000007; a limit of 1 gives 0 and a limit of 0 gives a value far below 1, and both become
        // 1.
        if (p < 1) {
            p = 1;
        }

        // Post-increment makes the range run from the old page times 50 up to the new page times
        // 50, e.g. rows 50 to 99 on the second call.
        for (int i = currentPage++ * loadPerPage; i < loadPerPage * currentPage; i++) {
            dtm.addRow(new Object[] {
                    String.format("Baris %0" + p + "d, kolom 1", i),
                    String.format("Baris %0" + p + "d, kolom 2", i),
                    String.format("Baris %0" + p + "d, kolom 3", i)
            });
        }

        isLoading = false;
    }

    void setupLazyLoad() {
        JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
        int rh = theTable.getRowHeight();
        scrollBar.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                BoundedRangeModel model = (BoundedRangeModel) e.getSource();
                int extent = model.getExtent();
                int maximum = model.getMaximum();
                int value = model.getValue() + extent;
                // Pixels of table still below the visible area: maximum is the full content
                // height, and value plus extent is the bottom edge of the view.
                int diff = maximum - value;

                int rowBeforeLoad = 15; // Jumlah baris sebelum bawah pada table agar fungsi lazy dipanggil
                // Loads when no more than 15 rows' height remains below the view, e.g. 240 pixels
                // with rows 16 pixels tall.
                if (diff <= rowBeforeLoad * rh) {
                    // Queued rather than called directly so rows are added after this notification
                    // finishes; each page raises the maximum, which notifies again and can queue
                    // another page while the view is still near the bottom.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            loadData();
                        }
                    });
                }
            }
        });
    }
}
