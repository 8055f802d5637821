package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Makes the heap dump the tests open: a child JVM runs main, which holds known objects and a
 * named thread and dumps its own heap. The dump is written once per test run.
 */
public class DumpFixture {
	public static final String THREAD_NAME = "fixture-thread";
	/**
	 * Each node adds one instance and one 1024-byte array, so 4000 nodes hold about 4 MB of
	 * payload.
	 */
	public static final int CHAIN_LENGTH = 4000;

	/** A long chain of one class, so the dump has a leak suspect. */
	public static class FixtureNode {
		FixtureNode next;
		byte[] payload = new byte[1024];
	}

	/**
	 * Static fields keep the fixture objects reachable, so a live-only dump still contains them.
	 */
	static FixtureNode head;
	static HashMap<String, String> map = new HashMap<>();
	/** An object with no fields. */
	static Object plain = new Object();
	/**
	 * MB is 1,048,576 bytes. 3 * MB / 2 is 1,572,864 and 3 * MB is 3,145,728.
	 */
	static final int MB = 1 << 20;
	/**
	 * Three nested suspects: each array holds children of which none retains 80% of their sum,
	 * and the outer two lead into an array of their own class.
	 */
	static Object[] nested = { new Object[] { new Object[] { new byte[MB], new byte[MB] }, new byte[3 * MB / 2] },
			new byte[3 * MB] };

	private static File dump;

	/**
	 * Synchronized and cached, so one test JVM starts at most one child JVM. The later calls share
	 * the file.
	 */
	public static synchronized File dump() throws Exception {
		if (dump == null) {
			File dir = java.nio.file.Files.createTempDirectory("fixture").toFile();
			File file = new File(dir, "fixture.hprof");
			// Same java.home and class path, so the child can load this class as its main. The new
			// temp directory matters because dumpHeap fails if the output file already exists.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx64m", "-cp",
					System.getProperty("java.class.path"), DumpFixture.class.getName(), file.getAbsolutePath())
					.inheritIO().start();
			// The run fails unless the child exits with 0 and leaves a file behind.
			if (p.waitFor() != 0 || !file.exists()) {
				throw new IllegalStateException("no dump made");
			}
			file.deleteOnExit();
			dir.deleteOnExit();
			dump = file;
		}
		return dump;
	}

	public static void main(String[] args) throws Exception {
		// Each new node is pushed in front, so head is the last one made.
		for (int i = 0; i < CHAIN_LENGTH; i++) {
			FixtureNode n = new FixtureNode();
			n.next = head;
			head = n;
		}
		map.put("key", "value");
		// The latch makes main wait until the thread has started running before dumping.
		CountDownLatch started = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			started.countDown();
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
			}
		}, THREAD_NAME);
		// A daemon thread, so the child JVM ends after the dump without sleeping the full 60 s.
		t.setDaemon(true);
		t.start();
		started.await();
		// With true, only live objects are dumped.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
	}
}
