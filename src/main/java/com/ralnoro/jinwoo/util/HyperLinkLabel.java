/*
 * Wraps the given html in html tags so JLabel renders it and, when the html holds an href
 * attribute, turns the label into a hand-cursor link that opens the first such value in the
 * browser.
 */
package com.ralnoro.jinwoo.util;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

/**
 * A label that shows html and opens the link of its first href when clicked.
 */
public class HyperLinkLabel extends JLabel {
	private static final Pattern HREF = Pattern.compile("href=\"([^\"]*)\"");

	public HyperLinkLabel(String html) {
		super("<html>" + html + "</html>");
		final Matcher m = HREF.matcher(html);
		// Without any href the label stays plain, with no listener and the default cursor.
		if (m.find()) {
			final String link = m.group(1);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					try {
						Web.openWebpage(new URL(link), HyperLinkLabel.this);
					} catch (Exception ex) {
						DisplayException.show(ex, HyperLinkLabel.this);
					}
				}
			});
		}
	}
}
