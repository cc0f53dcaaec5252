/*
 * Builds extra view and runnable plugin jars in a fresh base dir before a single start. It then
 * checks how folders under plugins/views become menus and items, where a view's class comes from,
 * and in what order runnable jars start. Folder names, jar names, manifest attributes and the two
 * order files are set so that each rule gives a different result that can be checked.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.talsaRex.ui.PlatformFixture.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talsaRex.ui.views.TestView;

/** The rules by which the plugin folders become menus, views and runnables. */
public class PluginRulesTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	static final String TEST_RUNNABLE = "org.talsaRex.runnables.TestRunnable";

	@BeforeClass
	public static void startPlatform() throws Exception {
		File base = copyBaseDir(temp.getRoot());
		File views = new File(base, "plugins/views");
		// Each folder gets a View entry with an empty jar named after the TestView class, so that
		// class can come only from the file name.
		for(String strMenu : new String[] {"Zeta", "Alpha", "#Beta", "Delta", ".svn", "Hidden"})
			jar(new File(views, strMenu + "/View/org.talsaRex.ui.views.TestView.jar"), null, null);
		// Neither Hidden, which gets this marker file, nor .svn is expected among the menus.
		new File(views, "Hidden/not4KafkaRCPMenu").createNewFile();
		// The #Beta line is read as a comment and Missing names no folder, so Zeta and Alpha come
		// first and the rest follow by name: #Beta, then Delta, since '#' sorts before letters.
		Files.writeString(new File(views, "pluginMenuOrder.txt").toPath(), "#Beta\nZeta\nMissing\nAlpha\n");
		// The jar's name says nothing, so the class has to come from its KafkaPanel attribute.
		jar(new File(views, "Alpha/ByManifest/view.jar"), "KafkaPanel", "org.talsaRex.ui.views.TestView");
		// Neither its name nor its manifest names a class, so opening it must end in an error
		// dialog.
		jar(new File(views, "Alpha/Broken/nothing.jar"), null, null);

		File runnables = new File(base, "plugins/runnables");
		jar(new File(runnables, "listed.jar"), "KafkaRunnable", TEST_RUNNABLE);
		// Same class as listed.jar, but this jar is left out of the order file.
		jar(new File(runnables, "unlisted.jar"), "KafkaRunnable", TEST_RUNNABLE);
		// A jar with no manifest at all, which must not start.
		new JarOutputStream(new FileOutputStream(new File(runnables, "noManifest.jar"))).close();
		// The comment line and missing.jar are skipped; listed.jar and the shipped TestRunnable
		// jar start first, in file order, then unlisted.jar.
		Files.writeString(new File(runnables, "runnableStartOrder.txt").toPath(), "# order\nmissing.jar\nlisted.jar\n" + TEST_RUNNABLE + ".jar\n");

		start(base);
	}

	@Test
	public void menusFollowTheOrderFileThenSortByName() {
		JMenuBar menuBar = TalsaRex.getMainFrame().getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for(int i = 0; i < menuBar.getMenuCount(); i++) menus.add(menuBar.getMenu(i).getText());
		// Plugin menus sit between Window and Views.
		assertEquals(List.of("Application", "Window", "Zeta", "Alpha", "#Beta", "Delta", "Views", "Info"), menus);
		JMenu alpha = menuBar.getMenu(3);
		assertEquals("Broken", alpha.getItem(0).getText());
		assertEquals("ByManifest", alpha.getItem(1).getText());
		// Items within a menu go by folder name, and Broken comes before ByManifest because 'r'
		// sorts before 'y'.
		assertEquals("View", alpha.getItem(2).getText());
	}

	@Test
	public void viewClassComesFromTheManifestOrAnErrorIsShown() throws Exception {
		click("Alpha", "ByManifest");
		waitFor(() -> !find(TalsaRex.getMainFrame(), TestView.class).isEmpty());

		click("Alpha", "Broken");
		String strMessage = closeDialog();
		assertTrue(strMessage, strMessage.startsWith("Error by loading '"));
		// The message names the folder whose jar failed.
		assertTrue(strMessage, strMessage.contains("Alpha/Broken"));
	}

	@Test
	public void runnablesStartInTheOrderFileThenTheRest() {
		List<String> started = new ArrayList<String>(TalsaRex.getRunnablePluginThreads().keySet());
		// The key order of getRunnablePluginThreads is start order, and noManifest.jar does not
		// appear.
		assertEquals(List.of("listed.jar", TEST_RUNNABLE + ".jar", "unlisted.jar"), started);
	}
}
