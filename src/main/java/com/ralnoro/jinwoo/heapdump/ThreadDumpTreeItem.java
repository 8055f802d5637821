/*
 * JavaFX tree item holding a ThreadDump. Its toString builds the display line from whichever parts
 * of that value are set, skipping the rest.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.scene.control.TreeItem;

public class ThreadDumpTreeItem extends TreeItem<ThreadDump> {

	public ThreadDumpTreeItem(ThreadDump value) {
		super(value);
	}

	public ThreadDumpTreeItem() {
	}

	public static void main(String[] args) {

	}
	
	@Override
	public String toString() {
		// A variable node prints as Variable : name @ 0x followed by the hex ID and skips the
		// thread name, e.g. ID 255 shows as @ 0xff.
		if (this.getValue() != null && this.getValue() instanceof ThreadDump) {
			StringBuilder sb = new StringBuilder();

			ThreadDump t = this.getValue();
			
			if (t.objectID != null) {
				sb.append("Variable : " + t.objectName + " @ 0x" + Long.toHexString(t.objectID));
				sb.append(' ');
			} else if (t.getName() != null) {
				sb.append(t.getName());
				sb.append(' ');
			}
			
			if (t.getFrameRecord() != null && t.getFrameRecord().getStackFrame() != null) {
				sb.append("at " + t.getFrameRecord().getStackFrame());
				sb.append(' ');
			}
			// For variable nodes this repeats the name already printed in the Variable part.
			if (t.objectName != null) {
				sb.append(t.objectName);
				sb.append(' ');
			}
			if (t.getState() != null) {
				sb.append(t.getState());
				sb.append(' ');
			}
			// The -1 defaults for tid and priority fail these >= 0 checks, so unset values are
			// left out.
			if (t.getTid() >= 0) {
				sb.append(t.getTid());
				sb.append(' ');
			}
			if (t.getPriority() >= 0) {
				sb.append(t.getPriority());
				sb.append(' ');
			}
			if (t.isDaemon()) {
				sb.append("Daemon");
				sb.append(' ');
			}
			
			// The source comes last and gets no trailing space, while the other parts each end
			// with one.
			if (t.getFrameRecord() != null && t.getFrameRecord().getSource() != null) {
				sb.append(t.getFrameRecord().getSource());
			}
			
			return sb.toString();
		}
		// A tree item with no value gives null text.
		return null;
	}
	

}
