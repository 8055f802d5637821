/*
 * Carries a heap dump, a start count, a maximum count and a stage into a JavaFX background task;
 * update exposes the task's protected progress setter so other code can report progress while call
 * runs.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.concurrent.Task;
import javafx.stage.Stage;

public class RetainedSizeTask extends Task<Void> {
	private HeapDump heapDump;
	private long count;
	private long max;
	private Stage stage;

	public static void main(String[] args) {

	}

	public RetainedSizeTask(HeapDump heapDump, long startCount, long maxCount, Stage stage) {
		this.heapDump = heapDump;
		this.count = startCount;
		this.max = maxCount;
		this.stage = stage;

	}

	@Override
	protected Void call() throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}

	public void update(long workDone, long max) {
		super.updateProgress(workDone, max);
	}

}
