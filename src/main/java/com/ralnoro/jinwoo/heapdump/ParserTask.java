/*
 * Walks heap dump records from a start offset to the end of the channel on a worker thread. It
 * reports progress for each record, and hides the stage when it is done or cancelled. A cancelled
 * run marks the heap dump cancelled instead of reporting completion.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Stage;

public class ParserTask extends Task<Void> {
	private HeapDump heapDump;
	private long offset;
	private long channelSize;
	private Stage stage;

	public static void main(String[] args) {

	}

	public ParserTask(HeapDump heapDump, long offset, long channelSize, Stage stage) {
		this.heapDump = heapDump;
		this.offset = offset;
		this.channelSize = channelSize;
		this.stage = stage;

	}

	public ParserTask() {

	}

	@Override
	protected Void call() throws Exception {
		long read = 0;
		long t = System.currentTimeMillis();
		// Scratch array for parseRecordDirect during this run, released after the loop.
		heapDump.tempShort = new short[0x7FFF];
		super.updateProgress(offset, channelSize); // starting
		while (offset < channelSize) {
			if (isCancelled()) {
				Platform.runLater(() -> stage.hide());
				break;
			}
			super.updateProgress(offset, channelSize);
			try {
				read = heapDump.parseRecordDirect(offset, this, channelSize);
			} catch (Exception e) {
				e.printStackTrace();
				// A record that fails to parse is skipped by the body length in its own header.
				read = heapDump.br.getu4d(offset + 5);
			}
			// Each record takes a 9-byte header plus its body, so a record at 100 with a 20-byte
			// body leads to the next at 129.
			offset += read + 9;
		}
		if (!isCancelled())
			super.updateProgress(channelSize, channelSize); // complete
		else {
			heapDump.setCancelled();
		}
		heapDump.tempShort = null;
		System.out.println("Completion time:"
				+ ((System.currentTimeMillis() - t) / 1000.0f));
		Platform.runLater(() -> stage.hide());
		return null;

	}

	public void update(long workDone, long max) {
		super.updateProgress(workDone, max);
	}

}
