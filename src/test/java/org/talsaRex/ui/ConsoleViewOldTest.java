/*
 * Runs the console view's own main on a copy of the shipped base dir. It then checks, through the
 * first text area found in any open window, that the expected texts appear and "finest" does not,
 * and that a burst of printed output reaches that text area on the event thread.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertFalse;
import static org.talsaRex.ui.PlatformFixture.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talsaRex.core.TalsaRexConstants;
import org.talsaRex.ui.views.ConsoleViewOld;

public class ConsoleViewOldTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mainShowsOutputAndSlf4jRecords() throws Exception {
		TalsaRexConstants.setKafkaBaseDirectory(copyBaseDir(temp.getRoot()).getPath());
		// Main runs on its own daemon thread, so the test can go on while main runs and the thread
		// cannot keep the JVM alive afterwards.
		Thread main = new Thread(() -> {
			try {
				ConsoleViewOld.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.setDaemon(true);
		main.start();

		List<JTextArea> text = new ArrayList<JTextArea>();
		// Windows are searched again on each poll because the text area exists only once main has
		// built its window.
		waitFor(() -> {
			for(Window window : Window.getWindows())
				text.addAll(find(window, JTextArea.class));
			return !text.isEmpty();
		});
		waitFor(() -> text.get(0).getText().contains("logging - huuhuu") && text.get(0).getText().contains("123456789"));
		assertFalse(text.get(0).getText().contains("finest"));
		assertBurstReaches(text.get(0));
	}
}
