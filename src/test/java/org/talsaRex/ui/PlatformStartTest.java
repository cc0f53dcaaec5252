/*
 * Starts the platform once through its main, on a fresh copy of the shipped base dir, and checks
 * what a default start gives. The checks cover the main frame's title, icon, menus, look and feel,
 * single "basic" perspective and bounds; the Views menu; the runnable plugin thread; the About and
 * Version dialogs; and delivery of platform messages. A log handler and a message listener are
 * registered before main runs so that nothing the start emits is missed. All tests share this one
 * running platform and the messages and log lines it has recorded.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.talsaRex.ui.PlatformFixture.*;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talsaRex.core.RCPGlobalMessageListener;
import org.talsaRex.ui.views.ShowRunnablesView;

/** The platform started by its main on a copy of the shipped base dir. */
public class PlatformStartTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	static File baseDir;
	/**
	 * Every global platform message since before the start, appended by the listener added in
	 * startPlatform.
	 */
	static List<String> messages = new ArrayList<String>();
	/**
	 * Messages of records logged under org.talsaRex.runnables.
	 */
	static List<String> logLines = new ArrayList<String>();
	/** Held, as the log manager keeps loggers only weakly and would drop the handler with it. */
	static Logger runnablesLogger = Logger.getLogger("org.talsaRex.runnables");

	@BeforeClass
	public static void startPlatform() throws Exception {
		baseDir = copyBaseDir(temp.getRoot());
		// A two-line revision file; the Version dialog is expected to show only its second line.
		Files.writeString(new File(baseDir, "revision").toPath(), "first line\nrevision 42\n");
		runnablesLogger.addHandler(new Handler() {
			public void publish(LogRecord record) { logLines.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		// Added before main, so the listener hears messages sent during the start, such as the
		// runnable plugin starting.
		TalsaRex.addGlobalPlatformMessageListener((strMessage, htData) -> messages.add(strMessage));
		// Main gets the base dir through the system property, as from the command line, and not
		// through setKafkaBaseDirectory.
		System.setProperty("kafka.baseDirectory", baseDir.getPath());

		// The argument becomes the main frame's title.
		TalsaRex.main(new String[] {"My platform"});
		waitFor(() -> TalsaRex.getMainFrame().isShowing());
	}

	@Test
	public void startShowsTheMainFrameWithItsDefaults() throws Exception {
		// The splash screen must be gone once the main frame is up.
		waitFor(() -> {
			for(Window window : Window.getWindows())
				if(window instanceof SplashScreen && window.isShowing()) return false;
			return true;
		});
		assertEquals("My platform", TalsaRex.getMainFrame().getTitle());
		assertNotNull(TalsaRex.getMainFrame().getIconImage());
		List<String> menus = new ArrayList<String>();
		JMenuBar menuBar = TalsaRex.getMainFrame().getJMenuBar();
		for(int i = 0; i < menuBar.getMenuCount(); i++) menus.add(menuBar.getMenu(i).getText());
		assertEquals(List.of("Application", "Window", "Views", "Info"), menus);
		// In the Window menu, Perspectives sits at position 0 and Themes at position 2.
		assertEquals("Perspectives", ((JMenu)menuBar.getMenu(1).getMenuComponent(0)).getText());
		assertEquals("Themes", ((JMenu)menuBar.getMenu(1).getMenuComponent(2)).getText());

		assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
		assertEquals(1, TalsaRex.m_PlatformTabbedPane.getTabCount());
		assertEquals("basic", TalsaRex.getPerspectiveName(0));
		// Each perspective tab is a JDesktopPane bordered by the centred background image.
		assertTrue(((JDesktopPane)TalsaRex.m_PlatformTabbedPane.getComponentAt(0)).getBorder() instanceof CentredBackgroundBorder);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The default frame keeps a 50-pixel margin on every side; on a 1920 by 1080 screen it
		// sits at 50, 50 with size 1820 by 980.
		assertEquals(new java.awt.Rectangle(50, 50, screen.width - 100, screen.height - 100), TalsaRex.getMainFrame().getBounds());
	}

	@Test
	public void splashStaysItsDelayInSeconds() throws Exception {
		// A splash with a delay of one second.
		SplashScreen splash = new SplashScreen(null, new File(baseDir, "resource/splashImage.png").getPath(), 1, false);
		// The splash is a Runnable and runs on its own thread.
		new Thread(splash).start();
		waitFor(splash::isShowing);
		// Halfway through its one-second delay it must still show, and it must then close by
		// itself.
		Thread.sleep(500);
		assertTrue(splash.isShowing());
		waitFor(() -> !splash.isShowing());
	}

	@Test
	public void pluginMenuHoldsTheShippedViews() {
		// Index 2 is the Views menu, after Application and Window.
		JMenu views = TalsaRex.getMainFrame().getJMenuBar().getMenu(2);
		List<String> items = new ArrayList<String>();
		for(int i = 0; i < views.getItemCount(); i++) items.add(views.getItem(i).getText());
		// The shipped views, listed in name order.
		assertEquals(List.of("ConsoleView", "DragDropTestView", "ShowRunnablesView", "TestView"), items);
	}

	@Test
	public void runnablePluginStartsAsDaemon() throws Exception {
		// Runnable plugin threads are keyed by jar file name.
		Thread thread = TalsaRex.getRunnablePluginThreads().get("org.talsaRex.runnables.TestRunnable.jar");
		assertTrue(thread.isDaemon());
		assertTrue(messages.contains("Platform: runnablePlugin started"));
		// The runnable's work shows only in its log message, which may arrive after the start, so
		// the test waits for it.
		waitFor(() -> logLines.contains("TestRunnable reached :)"));
	}

	@Test
	public void runnablesViewListsTheStartedJars() throws Exception {
		click("Views", "ShowRunnablesView");
		// The view opens from the posted click, so the test waits for its frame in the first
		// perspective.
		waitFor(() -> TalsaRex.getPerspectivePluginFrames(0).stream().anyMatch(f -> f.getContentPane() instanceof ShowRunnablesView));
		JTable table = onEdt(() -> find(TalsaRex.getMainFrame(), JTable.class).get(0));
		// One row per started runnable jar; the shipped base dir starts only this one.
		assertEquals(1, table.getRowCount());
		assertEquals("org.talsaRex.runnables.TestRunnable.jar", table.getValueAt(0, 0));
	}

	@Test
	public void aboutShowsTheInfoText() throws Exception {
		click("Info", "About..");
		JDialog dialog = awaitDialog();
		assertEquals("About..", dialog.getTitle());
		// The label text must match exactly, including its trailing newline.
		assertTrue(find(dialog, JLabel.class).stream().anyMatch(l -> "Kafka Rich Client Platform\n".equals(l.getText())));
		// Pressing OK on the event thread closes the dialog before onEdt returns.
		onEdt(() -> { button(dialog, "OK").doClick(); return null; });
		assertFalse(dialog.isShowing());
	}

	@Test
	public void versionShowsVersionAndRevision() throws Exception {
		click("Info", "Version");
		String strMessage = closeDialog();
		assertTrue(strMessage, strMessage.contains("Kafka Rich Client Platform 1.0"));
		assertTrue(strMessage, strMessage.contains("revision 42"));
		// Only the revision file's second line goes into the message.
		assertFalse(strMessage, strMessage.contains("first line"));
	}

	@Test
	public void platformMessagesReachEveryListener() {
		List<Object> received = new ArrayList<Object>();
		// Together with the next listener, the expected list shows that listeners are called in
		// the order they were added, each with the same message and data.
		RCPGlobalMessageListener first = (strMessage, htData) -> received.add(htData.get("key"));
		TalsaRex.addGlobalPlatformMessageListener(first);
		TalsaRex.addGlobalPlatformMessageListener((strMessage, htData) -> received.add(strMessage));
		Hashtable<Object, Object> data = new Hashtable<Object, Object>();
		data.put("key", "value");

		TalsaRex.fireGlobalPlatformMessage("test message", data);

		assertEquals(List.of("value", "test message"), received);
		// The listener from startPlatform still gets the message, so listeners stay registered
		// from one test to the next.
		assertTrue(messages.contains("test message"));
	}
}
