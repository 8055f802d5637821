/*
 * Opens a URL in the desktop's default browser through java.awt.Desktop, handing any failure, a
 * bad URI included, to DisplayException.show.
 */
package com.ralnoro.jinwoo.util;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URL;

/**
 * Opens links in the desktop's browser.
 */
public class Web {
	public static void openWebpage(URL url, Component parent) {
		try {
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception e) {
			DisplayException.show(e, parent);
		}
	}
}
