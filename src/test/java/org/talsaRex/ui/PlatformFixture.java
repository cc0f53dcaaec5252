/*
 * Helpers for the UI tests that keep every Swing access on the event dispatch thread. onEdt runs a
 * callable there and hands back its result, and waitFor polls a condition that way until it holds
 * or about ten seconds have passed. Menu clicks are posted to the event queue without waiting.
 * Callers therefore follow a click with waitFor or awaitDialog, which lets a modal dialog opened
 * by the click be answered from the test thread. copyBaseDir and jar build the base directory that
 * start then points the platform at.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.MenuElement;

import org.talsaRex.core.TalsaRexConstants;

/** Lays out a base dir, starts the platform on it and works its menus and dialogs as a user does. */
public class PlatformFixture {

	/** Copies the shipped base dir platform/ (its plugin jars made by the build) to dir. */
	public static File copyBaseDir(File dir) throws Exception {
		// The source is relative to the working directory, so the tests rely on running where
		// platform/ lies.
		Path source = new File("platform").toPath();
		try(Stream<Path> paths = Files.walk(source)) {
			// Files.walk yields a directory before its contents, so each target folder exists
			// before files are copied into it; try-with-resources closes the stream.
			for(Path path : (Iterable<Path>)paths::iterator) {
				// Leaving out a saved layout means a start on the copy uses the default layout
				// instead of restoring one.
				if(path.endsWith("kafkaPluginPersistence.conf")) continue;
				// Maps each source path to the same relative place under dir; Files.copy throws if
				// a target already exists, so dir must not already hold these files.
				Path target = dir.toPath().resolve(source.relativize(path).toString());
				if(Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target);
			}
		}
		return dir;
	}

	/**
	 * Writes an empty jar holding only a manifest, making parent folders first. The manifest has
	 * its version and, only when strAttribute is not null, that one extra main attribute; for
	 * example, jar(f, "KafkaRunnable", "a.B") names a.B under KafkaRunnable.
	 */
	public static void jar(File file, String strAttribute, String strValue) throws Exception {
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if(strAttribute != null) manifest.getMainAttributes().putValue(strAttribute, strValue);
		// Closing at once leaves a jar with a manifest and no entries, and closes the file stream
		// with it.
		new JarOutputStream(new FileOutputStream(file), manifest).close();
	}

	public static TalsaRex start(File baseDir) throws Exception {
		// The base dir is set before the platform is built, which is what makes the platform use
		// it.
		TalsaRexConstants.setKafkaBaseDirectory(baseDir.getPath());
		TalsaRex platform = new TalsaRex("TalsaRex test");
		platform.setClosingBehaviour(false);
		// Returns only once the main frame is showing.
		waitFor(() -> TalsaRex.getMainFrame().isShowing());
		return platform;
	}

	/**
	 * Runs call on the event thread and waits for it. The result comes back through a list because
	 * a lambda can capture only effectively final locals. A checked exception is wrapped, and
	 * invokeAndWait reports it as an InvocationTargetException. This method must not be called
	 * from the event thread, where invokeAndWait throws an Error.
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		List<T> result = new ArrayList<T>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.add(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	/** Clicks a menu item of the main frame, named by its path of texts, without waiting for it. */
	public static void click(String... straPath) throws Exception {
		// Starts at the menu bar and goes down one level for each text.
		MenuElement element = TalsaRex.getMainFrame().getJMenuBar();
		for(String strText : straPath) {
			MenuElement found = null;
			for(MenuElement child : element.getSubElements()) {
				// A child that is a JMenuItem, such as a JMenu on the bar, is matched itself; any
				// other child, such as a menu's popup, is searched for its items. For "Window",
				// "Perspectives", "new", the bar's Window menu matches first, then Perspectives is
				// found in Window's popup. If several items share a text, the last one wins.
				for(MenuElement item : child instanceof JMenuItem ? new MenuElement[] {child} : child.getSubElements())
					if(((JMenuItem)item).getText().equals(strText)) found = item;
			}
			if(found == null) throw new AssertionError("no menu item " + strText);
			element = found;
		}
		JMenuItem item = (JMenuItem)element;
		// The click is posted, not awaited, because an item that opens a modal dialog would block
		// invokeAndWait until the dialog closed.
		EventQueue.invokeLater(item::doClick);
	}

	/** Drags with the mouse between two points of two components, as a user does. */
	public static void drag(Component from, Point fromPoint, Component to, Point toPoint, int iButtonMask) throws Exception {
		// Screen positions of the components are read on the event thread, then the points inside
		// them are added.
		Point start = onEdt(() -> from.getLocationOnScreen()), end = onEdt(() -> to.getLocationOnScreen());
		start.translate(fromPoint.x, fromPoint.y);
		end.translate(toPoint.x, toPoint.y);
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.mouseMove(start.x, start.y);
		robot.mousePress(iButtonMask);
		// Moves in 20 even steps so the drag is seen through many motion events, and integer
		// division lands the last step exactly on end. For example, x going from 100 to 300 passes
		// 110, 120 and so on up to 300.
		for(int i = 1; i <= 20; i++)
			robot.mouseMove(start.x + (end.x - start.x) * i / 20, start.y + (end.y - start.y) * i / 20);
		if(iButtonMask != InputEvent.BUTTON1_DOWN_MASK) {
			// X11 drops only on the release of button 1 or 2
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.mouseRelease(iButtonMask);
	}

	/** Prints about 10 kB: it must go through at once and reach the console text on the event thread only. */
	public static void assertBurstReaches(JTextArea text) throws Exception {
		// The list is synchronized because the listener may run on any thread.
		List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
		// Every edit of the document records whether it ran on the event thread.
		text.getDocument().addUndoableEditListener(e -> onEventThread.add(EventQueue.isDispatchThread()));
		long lStart = System.nanoTime();
		// 100 lines of about 95 characters each make the roughly 10 kB.
		for(int i = 0; i < 100; i++) System.out.println("burst line " + i + " ".repeat(80));
		// Two seconds, in nanoseconds.
		assertTrue(System.nanoTime() - lStart < 2000000000L);
		waitFor(() -> text.getText().contains("burst line 99"));
		// Any edit made off the event thread leaves a false in the list.
		assertFalse(onEventThread.contains(false));
	}

	/**
	 * Polls up to 200 times, 50 ms apart, giving about 10 seconds, with each check run on the
	 * event thread.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for(int i = 0; i < 200; i++) {
			if(onEdt(condition)) return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached");
	}

	/**
	 * Collects every showing JDialog and returns the first in the order of Window.getWindows.
	 */
	public static JDialog awaitDialog() throws Exception {
		List<JDialog> dialogs = new ArrayList<JDialog>();
		waitFor(() -> {
			for(Window window : Window.getWindows())
				if(window instanceof JDialog && window.isShowing()) dialogs.add((JDialog)window);
			return !dialogs.isEmpty();
		});
		return dialogs.get(0);
	}

	/** Answers the next option pane with the value (and the input, if any) and returns its message. */
	public static String answerDialog(Object value, Object input) throws Exception {
		JOptionPane pane = find(awaitDialog(), JOptionPane.class).get(0);
		return onEdt(() -> {
			// The input is set before the value because a dialog made by JOptionPane's show
			// methods closes as soon as its value changes, and the caller then reads the input.
			if(input != null) pane.setInputValue(input);
			pane.setValue(value);
			return String.valueOf(pane.getMessage());
		});
	}

	/**
	 * Presses OK with no input on the next dialog and returns its message.
	 */
	public static String closeDialog() throws Exception {
		return answerDialog(JOptionPane.OK_OPTION, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if(type.isInstance(component)) found.add((T)component);
		if(component instanceof Container)
			for(Component child : ((Container)component).getComponents())
				found.addAll(find(child, type));
		return found;
	}

	/**
	 * Returns the first button in tree order whose text equals strText, or fails the test; a
	 * button with null text never matches.
	 */
	public static AbstractButton button(Component component, String strText) {
		for(AbstractButton button : find(component, AbstractButton.class))
			if(strText.equals(button.getText())) return button;
		throw new AssertionError("no button " + strText);
	}
}
