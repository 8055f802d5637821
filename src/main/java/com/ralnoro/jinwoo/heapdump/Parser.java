/*
 * Builds a HeapDump2 from one file on a background JavaFX task, passing itself so the parser can
 * report progress through update.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;

import javafx.concurrent.Task;
import javafx.stage.Stage;

public class Parser extends Task<HeapDump2> {
	Stage stage;
	private File file;

	public Parser(File file, Stage stage) {
		this.stage = stage;
		this.file = file;
	}

	public static void main(String[] args) {

	}

	@Override
	protected HeapDump2 call() throws Exception {
		return new HeapDump2(file, this);
	}

	public void update(long workDone, long max) {
		super.updateProgress(workDone, max);
	}

}
