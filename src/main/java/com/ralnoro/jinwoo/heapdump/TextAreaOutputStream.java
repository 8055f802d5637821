package com.ralnoro.jinwoo.heapdump;

import java.io.OutputStream;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Appends what is written to it to a TextArea, on the FX thread.
 */
class TextAreaOutputStream extends OutputStream {
	private final TextArea textArea;

	TextAreaOutputStream(TextArea textArea) {
		this.textArea = textArea;
	}

	/**
	 * Each single byte is sent as a one-byte write.
	 */
	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		// Each write is decoded on its own with the default charset. It is appended later on the
		// FX thread, in the order written, because Platform.runLater runs tasks in the order they
		// were posted.
		final String text = new String(b, off, len);
		Platform.runLater(() -> textArea.appendText(text));
	}
}
