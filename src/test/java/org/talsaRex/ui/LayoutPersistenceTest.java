/*
 * Checks that quitting writes the layout to config/kafkaPluginPersistence.conf and that the next
 * start on the same base dir reads the file back and removes it. The restored layout covers frame
 * bounds, the perspectives with their names and selection, each view's class, title, bounds and
 * iconified state, and the theme. A second test puts an unknown class name in the saved file and
 * checks that the other view is still restored. Views are opened and the platform quit only
 * through its menus, and each test gets a fresh base dir.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.talsaRex.ui.PlatformFixture.*;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talsaRex.ui.views.DragDropTestView;
import org.talsaRex.ui.views.ShowRunnablesView;
import org.talsaRex.ui.views.TestView;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

public class LayoutPersistenceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The name mixes a non-ASCII letter, an equals sign, quotes, braces, a hash and markup, so the
	 * round trip checks that characters a config file might treat specially come back unchanged.
	 */
	static final String TITLE = "Mein Ärger = {\"x\"} #1 <b>";

	/**
	 * Reads the frames on the event thread, where the platform changes its Swing state.
	 */
	static List<JInternalFrame> frames(int iPerspective) throws Exception {
		return onEdt(() -> TalsaRex.getPerspectivePluginFrames(iPerspective));
	}

	static JInternalFrame open(String strView) throws Exception {
		int iPerspective = TalsaRex.m_PlatformTabbedPane.getSelectedIndex();
		int iFrames = frames(iPerspective).size();
		click("Views", strView);
		// The wait is on the frame count growing, since the click is posted and the frame appears
		// later.
		waitFor(() -> TalsaRex.getPerspectivePluginFrames(iPerspective).size() > iFrames);
		// This relies on the newest frame being listed first.
		return frames(iPerspective).get(0);
	}

	static void quit() throws Exception {
		JFrame mainFrame = TalsaRex.getMainFrame();
		click("Application", "Quit");
		// Quit runs asynchronously, so the test waits until the main frame is disposed before it
		// looks for the saved file.
		waitFor(() -> !mainFrame.isDisplayable());
	}

	@Test
	public void quitSavesTheLayoutThatTheNextStartRestores() throws Exception {
		File base = copyBaseDir(temp.getRoot());
		start(base);
		JInternalFrame testView = open("TestView");
		// Bounds are set to distinct values so the checks after the restart can tell them from
		// defaults.
		onEdt(() -> { testView.setBounds(30, 40, 250, 120); TalsaRex.getMainFrame().setBounds(20, 30, 700, 500); return null; });
		click("Window", "Perspectives", "new");
		answerDialog(JOptionPane.OK_OPTION, TITLE);
		waitFor(() -> TalsaRex.m_PlatformTabbedPane.getTabCount() == 2);
		onEdt(() -> { TalsaRex.m_PlatformTabbedPane.setSelectedIndex(1); return null; });
		JInternalFrame runnablesView = open("ShowRunnablesView");
		// Iconifying the second view checks that the minimized state is saved as well.
		onEdt(() -> { runnablesView.setIcon(true); return null; });
		click("Window", "Themes", "plain");
		waitFor(() -> UIManager.getLookAndFeel() instanceof SkinLookAndFeel);
		// Switches back to Metal without going through the menu, so the skin theme found after the
		// restart can only have come from the saved file.
		UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		quit();
		File saved = new File(base, "config/kafkaPluginPersistence.conf");
		assertTrue(saved.exists());

		// Restarts in the same JVM on the same base dir; start returns once the main frame shows.
		start(base);

		// Reading the saved layout consumes it, so the file is gone after the start.
		assertFalse(saved.exists());
		assertTrue(UIManager.getLookAndFeel() instanceof SkinLookAndFeel);
		assertEquals(new Rectangle(20, 30, 700, 500), TalsaRex.getMainFrame().getBounds());
		assertEquals(2, TalsaRex.m_PlatformTabbedPane.getTabCount());
		assertEquals(TITLE, TalsaRex.getPerspectiveName(1));
		// The second perspective was selected at quit and must be selected again.
		assertEquals(1, TalsaRex.m_PlatformTabbedPane.getSelectedIndex());
		// TestView was opened in the first perspective, before the second one existed.
		JInternalFrame restored = frames(0).get(0);
		assertTrue(restored.getContentPane() instanceof TestView);
		assertEquals("TestView", restored.getTitle());
		assertEquals(new Rectangle(30, 40, 250, 120), restored.getBounds());
		assertTrue(frames(1).get(0).getContentPane() instanceof ShowRunnablesView);
		assertTrue(frames(1).get(0).isIcon());
	}

	@Test
	public void aViewThatFailsToLoadLeavesTheOthersRestored() throws Exception {
		File base = copyBaseDir(temp.getRoot());
		start(base);
		open("TestView");
		open("DragDropTestView");
		quit();
		Path saved = new File(base, "config/kafkaPluginPersistence.conf").toPath();
		// Renames TestView's class in the saved layout to one that does not exist, so that only
		// this view fails on restart.
		Files.writeString(saved, Files.readString(saved).replace("org.talsaRex.ui.views.TestView", "org.talsaRex.ui.views.NoSuchView"));

		start(base);

		List<JInternalFrame> restored = frames(0);
		// Only DragDropTestView comes back; the failing entry is skipped and does not stop the
		// restore.
		assertEquals(1, restored.size());
		assertTrue(restored.get(0).getContentPane() instanceof DragDropTestView);
	}
}
