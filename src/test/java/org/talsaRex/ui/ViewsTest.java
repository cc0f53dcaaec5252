/*
 * Drives a platform started once on a fresh base dir to check views, perspectives, themes, the
 * console view and drag and drop. A global listener added before the start records the data of
 * every message about a plugin frame being opened or moved. openView clicks a view's menu item and
 * takes the new frame from the next opened record, so the desktop need not be searched. The tests
 * share the one platform and these lists, so some first close all frames or select the first
 * perspective, and record indexes are taken as offsets from the list size at the time of the
 * click.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.talsaRex.ui.PlatformFixture.*;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.datatransfer.Clipboard;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talsaRex.ui.views.ConsoleView;
import org.talsaRex.ui.views.DragDropTestView;
import org.talsaRex.ui.views.TestView;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;
import com.l2fprod.gui.plaf.skin.SkinTableHeaderUI;

import de.dfki.inquisition.ui.tabs.ButtonTabComponent;

/** Views, perspectives and themes of a platform started on a copy of the shipped base dir. */
public class ViewsTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Data of each "internalPluginFrame opened" message, holding the frame and its panel.
	 */
	static List<Hashtable<Object, Object>> opened = new ArrayList<Hashtable<Object, Object>>();
	/**
	 * Data of each "internalPluginFrame moved" message, holding the source and goal perspective
	 * indexes.
	 */
	static List<Hashtable<Object, Object>> moved = new ArrayList<Hashtable<Object, Object>>();

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Added before the start so that no message is missed.
		TalsaRex.addGlobalPlatformMessageListener((strMessage, htData) -> {
			if(strMessage.equals("Platform: internalPluginFrame opened")) opened.add(htData);
			if(strMessage.equals("Platform: internalPluginFrame moved")) moved.add(htData);
		});
		start(copyBaseDir(temp.getRoot()));
	}

	static JDesktopPane perspective(int iIndex) {
		return (JDesktopPane)TalsaRex.m_PlatformTabbedPane.getComponentAt(iIndex);
	}

	static JInternalFrame openView(String strView) throws Exception {
		// The record this click causes will sit at the current list size.
		int iOpened = opened.size();
		click("Views", strView);
		// Waits for both the message and the frame showing.
		waitFor(() -> opened.size() > iOpened && ((JInternalFrame)opened.get(iOpened).get("frame")).isShowing());
		return (JInternalFrame)opened.get(iOpened).get("frame");
	}

	/**
	 * The name is typed into the input dialog, and the wait ends once a tab with that title
	 * exists.
	 */
	static void newPerspective(String strName) throws Exception {
		click("Window", "Perspectives", "new");
		answerDialog(JOptionPane.OK_OPTION, strName);
		waitFor(() -> TalsaRex.m_PlatformTabbedPane.indexOfTab(strName) != -1);
	}

	/**
	 * Closes every frame of every perspective on the event thread.
	 */
	static void closeFrames() throws Exception {
		onEdt(() -> {
			for(int i = 0; i < TalsaRex.m_PlatformTabbedPane.getTabCount(); i++)
				for(JInternalFrame frame : perspective(i).getAllFrames()) frame.setClosed(true);
			return null;
		});
	}

	@Test
	public void viewOpensCascadedInTheSelectedPerspective() throws Exception {
		closeFrames();
		JInternalFrame first = openView("TestView");
		JInternalFrame second = openView("TestView");

		assertEquals("TestView", first.getTitle());
		assertTrue(first.getContentPane() instanceof TestView);
		// The panel in the opened message is the frame's content pane.
		assertSame(first.getContentPane(), opened.get(opened.size() - 2).get("panel"));
		assertSame(TalsaRex.m_PlatformTabbedPane.getSelectedComponent(), first.getDesktopPane());
		assertNotNull(first.getFrameIcon());
		Point from = first.getLocation(), to = second.getLocation();
		// Each new frame is cascaded 10 pixels right and down from the previous one; a first frame
		// at 0, 0 puts the second at 10, 10.
		assertEquals(new Point(from.x + 10, from.y + 10), to);
		closeFrames();
	}

	@Test
	public void perspectivesAreAddedAndDeleted() throws Exception {
		newPerspective("second");
		int iSecond = TalsaRex.m_PlatformTabbedPane.indexOfTab("second");
		// Added perspectives get a tab component with a close button.
		assertTrue(TalsaRex.m_PlatformTabbedPane.getTabComponentAt(iSecond) instanceof ButtonTabComponent);

		onEdt(() -> { TalsaRex.m_PlatformTabbedPane.setSelectedIndex(0); return null; });
		click("Window", "Perspectives", "delete");
		// Deleting the first perspective is refused with this message.
		assertEquals("Can't delete the first perspective", closeDialog());

		onEdt(() -> { TalsaRex.m_PlatformTabbedPane.setSelectedIndex(iSecond); return null; });
		JInternalFrame frame = openView("TestView");
		click("Window", "Perspectives", "delete");
		// Answering No to the confirmation keeps the perspective and its frame.
		answerDialog(JOptionPane.NO_OPTION, null);
		waitFor(() -> TalsaRex.m_PlatformTabbedPane.indexOfTab("second") == iSecond);
		assertTrue(frame.isDisplayable());

		// The tab's x button is clicked without waiting, because it opens a modal confirmation
		// that answerDialog then answers.
		EventQueue.invokeLater(() -> button(TalsaRex.m_PlatformTabbedPane.getTabComponentAt(iSecond), "x").doClick());
		answerDialog(JOptionPane.YES_OPTION, null);
		waitFor(() -> TalsaRex.m_PlatformTabbedPane.indexOfTab("second") == -1);
		// Deleting a perspective disposes its frames.
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void viewMovesToAnotherPerspective() throws Exception {
		click("Window", "Themes", "Metal");
		onEdt(() -> { TalsaRex.m_PlatformTabbedPane.setSelectedIndex(0); return null; });
		JInternalFrame frame = openView("DragDropTestView");
		newPerspective("goal");
		int iGoal = TalsaRex.m_PlatformTabbedPane.indexOfTab("goal");
		Rectangle tab = TalsaRex.m_PlatformTabbedPane.getBoundsAt(iGoal);

		// Drags the frame's title bar, from a point 40, 8 inside it, onto the centre of the goal
		// tab with the right mouse button.
		drag(find(frame, BasicInternalFrameTitlePane.class).get(0), new Point(40, 8), TalsaRex.m_PlatformTabbedPane, new Point((int)tab.getCenterX(), (int)tab.getCenterY()), InputEvent.BUTTON3_DOWN_MASK);
		waitFor(() -> !moved.isEmpty());

		assertSame(perspective(iGoal), frame.getDesktopPane());
		// The goal perspective becomes the selected one.
		assertEquals(iGoal, TalsaRex.m_PlatformTabbedPane.getSelectedIndex());
		// The move message holds the source and goal tab indexes.
		assertEquals(0, moved.get(0).get("source"));
		assertEquals(iGoal, moved.get(0).get("goal"));
	}

	@Test
	public void themesApplyToTheWindow() throws Exception {
		// With a table showing, switching to the skin theme must also switch the table header's UI
		// and keep a header renderer.
		JTable table = find(openView("ShowRunnablesView"), JTable.class).get(0);
		click("Window", "Themes", "plain");
		waitFor(() -> UIManager.getLookAndFeel() instanceof SkinLookAndFeel);
		onEdt(() -> {
			assertTrue(table.getTableHeader().getUI() instanceof SkinTableHeaderUI);
			assertNotNull(table.getTableHeader().getDefaultRenderer());
			TalsaRex.getMainFrame().validate();
			// Painting the whole root pane into an off-screen image checks that the skin can paint
			// every component without throwing.
			TalsaRex.getMainFrame().getRootPane().paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
			return null;
		});
		// Switches back to Metal so that later tests do not run under the skin.
		click("Window", "Themes", "Metal");
		waitFor(() -> UIManager.getLookAndFeel().getName().equals("Metal"));
	}

	@Test
	public void consoleViewShowsOutputUntilItIsClosed() throws Exception {
		// System.out is replaced with a buffer before the view opens, so the test can see that
		// printed lines still reach the stream that was in place.
		ByteArrayOutputStream echoed = new ByteArrayOutputStream();
		PrintStream stdOut = new PrintStream(echoed, true);
		System.setOut(stdOut);
		JInternalFrame frame = openView("ConsoleView");
		JTextArea text = find(frame, JTextArea.class).get(0);

		System.out.println("out line");
		System.err.println("err line");
		Logger.getLogger("console.test").info("info record");
		Logger.getLogger("console.test").fine("fine record");
		waitFor(() -> text.getText().contains("out line") && text.getText().contains("err line") && text.getText().contains("info record"));
		// The fine record must not reach the console.
		assertFalse(text.getText().contains("fine record"));
		waitFor(() -> echoed.toString().contains("out line"));
		assertBurstReaches(text);

		// A second console is refused with a dialog, and the first keeps working.
		click("Views", "ConsoleView");
		assertTrue(closeDialog().startsWith("This view can only opened once"));
		waitFor(() -> find(TalsaRex.getMainFrame(), ConsoleView.class).size() == 1);
		System.out.println("still here");
		waitFor(() -> text.getText().contains("still here"));

		JScrollPane scroll = find(frame, JScrollPane.class).get(0);
		// Ticks the view's check box and scrolls to the top; while it is ticked, new lines must
		// not move the viewport.
		onEdt(() -> { find(frame, JCheckBox.class).get(0).doClick(); scroll.getViewport().setViewPosition(new Point(0, 0)); return null; });
		for(int i = 0; i < 50; i++) System.out.println("locked " + i);
		waitFor(() -> text.getText().contains("locked 49"));
		assertEquals(0, onEdt(() -> scroll.getViewport().getViewPosition().y).intValue());

		// Closing the console must remove one root logger handler and give back the System.out
		// found when it opened.
		Handler[] handlers = Logger.getLogger("").getHandlers();
		onEdt(() -> { frame.doDefaultCloseAction(); return null; });
		assertSame(stdOut, System.out);
		assertEquals(handlers.length - 1, Logger.getLogger("").getHandlers().length);
	}

	@Test
	public void consoleViewWithAnUnknownLevelGivesTheStreamsBack() throws Exception {
		PrintStream stdOut = System.out, stdErr = System.err;
		String strKey = "java.util.logging.ConsoleHandler.level";
		String strLevel = LogManager.getLogManager().getProperty(strKey);
		// Re-reads the logging configuration with the console handler level replaced by NOLEVEL, a
		// value that is not a level, and leaves all other keys as they were.
		LogManager.getLogManager().updateConfiguration(new ByteArrayInputStream(strKey.getBytes()), k -> (o, n) -> k.equals(strKey) ? "NOLEVEL" : o);
		try {
			click("Views", "ConsoleView");
			// The view fails to load and reports this in an error dialog.
			assertTrue(closeDialog().startsWith("Error by loading '"));
		} finally {
			// The old level is put back even if the checks fail; if there was none, the mapper
			// returns null, which removes the key again.
			LogManager.getLogManager().updateConfiguration(new ByteArrayInputStream(strKey.getBytes()), k -> (o, n) -> k.equals(strKey) ? strLevel : o);
		}
		// A view that failed to load must leave System.out and System.err as they were.
		assertSame(stdOut, System.out);
		assertSame(stdErr, System.err);
	}

	@Test
	public void dragHandsOverTestData() throws Exception {
		onEdt(() -> { TalsaRex.m_PlatformTabbedPane.setSelectedIndex(0); return null; });
		JInternalFrame source = openView("TestView"), target = openView("TestView");
		// Puts the target 20 pixels right of the source, at the same height, so both lie under the
		// drag path.
		onEdt(() -> { target.setLocation(source.getX() + source.getWidth() + 20, source.getY()); return null; });

		drag(source.getContentPane(), new Point(20, 60), target.getContentPane(), new Point(150, 60), InputEvent.BUTTON1_DOWN_MASK);

		// The drop shows two dialogs in turn: first "getTestData", then the data's text.
		assertEquals("getTestData", closeDialog());
		assertEquals("Quelle - Die Blumen und die Bienen", closeDialog());
	}

	@Test
	public void droppedDataIsShownWithItsClass() throws Exception {
		// The target's dialog shows the dropped object's class, then its text on the next line.
		assertEquals("class org.talsaRex.core.data.TestData\nQuelle - Die Blumen und die Bienen", transfer(new TestView(), new DragDropTestView()));
	}

	/** Drags from source to target as a drop does, and returns what the target shows. */
	static String transfer(JComponent source, JComponent target) throws Exception {
		// A private clipboard carries the exported data to the import, as a drag's transferable
		// would.
		Clipboard dragged = new Clipboard("drag");
		// Posted, not awaited, because the import opens modal dialogs that the test thread then
		// closes.
		EventQueue.invokeLater(() -> {
			source.getTransferHandler().exportToClipboard(source, dragged, TransferHandler.COPY);
			target.getTransferHandler().importData(target, dragged.getContents(null));
		});
		// The first dialog must say getTestData, and the second one's message is returned.
		assertEquals("getTestData", closeDialog());
		return closeDialog();
	}
}
