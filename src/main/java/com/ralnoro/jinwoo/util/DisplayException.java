/*
 * Prints a throwable's stack trace to standard error, then shows it in an error dialog holding an
 * ErrorPanel.
 */
package com.ralnoro.jinwoo.util;

import java.awt.Component;

import javax.swing.JOptionPane;

public class DisplayException {
	public static void show(Throwable e, Component parent) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(parent, new ErrorPanel(e), "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	public static void main(String[] args) {
	}
}
