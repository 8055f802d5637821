/*
 * Runs About and then Exit in that order by method Order, with the whole class ordered last, since
 * Exit ends the test app that any later class would need.
 */
package com.ralnoro.jinwoo.heapdump;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.stage.Stage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Help > About, then File > Exit, which ends the program: this class runs last.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HelpAndFileMenuTest {

	@Test
	@Order(1)
	void aboutOpens() throws Exception {
		TestApp.menu("About");
		Stage about = TestApp.window("About " + Main.APP_NAME);
		TestApp.close(about);
	}

	@Test
	@Order(2)
	void exitEndsTheProgram() throws Exception {
		TestApp.menu("Exit");
		// Exit must end the launcher thread within 60 seconds.
		TestApp.launcher.join(60_000);
		assertFalse(TestApp.launcher.isAlive());
	}
}
