/*
 * Captures the process's standard output, standard error and root-logger output into three
 * in-memory pipes and shows them in a text area. The constructor swaps System.out and System.err
 * for pipe-backed streams and adds a handler to the root logger. A daemon reader polls the pipes,
 * echoes the output and error text to the streams it replaced, and appends everything to the text
 * area on the event thread. Platform messages keep the view to one open instance; closing its
 * frame gives the streams back and lets the reader stop. main is a standalone demo that writes to
 * all three sources every second.
 */
package org.talsaRex.ui.views;

import de.dfki.inquisition.logging.InquisitionLoggingFormatter;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.text.DefaultCaret;

import org.talsaRex.core.TalsaRexConstants;
import org.talsaRex.core.RCPGlobalMessageListener;
import org.talsaRex.core.RCPPersistentPlugin;

public class ConsoleView extends JPanel implements RCPPersistentPlugin, RCPGlobalMessageListener {

	/**
	 * Shared by every instance: it is set when the first view's frame opens and cleared when that
	 * frame starts closing.
	 */
	static boolean m_bViewAlreadyOpened = false;

	private static final long serialVersionUID = -8967707584767994612L;

	/**
	 * A writer to a full pipe waits up to a second for room, so each pipe holds far more than one
	 * poll of ordinary output.
	 */
	static final int PIPE_SIZE = 1024 * 1024;

	public static void main(String[] args) throws IOException, InterruptedException {
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		// The path is resolved against the kafka.baseDirectory property, which defaults to the
		// working directory.
		FileInputStream fisLoggingConfig = new FileInputStream(TalsaRexConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));
		LogManager.getLogManager().readConfiguration(fisLoggingConfig);
		fisLoggingConfig.close();

		Logger myLogger = Logger.getLogger(ConsoleView.class.getPackage().getName());

		JFrame frame = new JFrame();
		frame.setContentPane(new ConsoleView());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);

		while (true) {
			Thread.sleep(1000);
			System.out.println(System.currentTimeMillis());
			System.err.println("123456789");
			myLogger.info("logging - huuhuu");
			myLogger.finest("logging - huuhuu - finest");
		}
	}

	JCheckBox scrollLockCheckBox;

	JTextArea textArea;

	/**
	 * The replaced streams are kept so the reader can echo to them and closing can put them back.
	 */
	PrintStream m_stdOut;

	PrintStream m_stdErr;

	private JInternalFrame m_myInternalFrame;
	StreamHandler m_streamHandler;
	/** Set when the view closes; the reader then ends once its pipes are drained. */
	volatile boolean m_bViewClosed;

	public ConsoleView() throws IOException {

		Logger.getLogger("").info("");

		scrollLockCheckBox = new JCheckBox("Scroll Lock");

		scrollLockCheckBox.setSelected(false);

		textArea = new JTextArea("");

		// *** stdout ***
		PipedInputStream piOut = new PipedInputStream(PIPE_SIZE);
		PipedOutputStream poOut = new PipedOutputStream(piOut);
		// Autoflush pushes each println into the pipe at once, and the UTF-8 encoding matches the
		// decoding in getStringFromStream.
		PrintStream psOut = new PrintStream(poOut, true, "UTF-8");

		m_stdOut = System.out;
		System.setOut(psOut);

		// *** stderr ***
		PipedInputStream piErr = new PipedInputStream(PIPE_SIZE);
		PipedOutputStream poErr = new PipedOutputStream(piErr);
		PrintStream psErr = new PrintStream(poErr, true, "UTF-8");

		m_stdErr = System.err;
		System.setErr(psErr);

		// *** logging ***
		PipedInputStream piLogger = new PipedInputStream(PIPE_SIZE);
		PipedOutputStream poLogger = new PipedOutputStream(piLogger);
		PrintStream psLogger = new PrintStream(poLogger, true, "UTF-8");

		// StreamHandler buffers its output, so publish flushes after every record; otherwise
		// records would sit unread until a flush.
		m_streamHandler = new StreamHandler(psLogger, new InquisitionLoggingFormatter()) {

			public void publish(LogRecord record) {
				super.publish(record);
				flush();
			}
		};

		// The view uses the level configured for the console handler, falling back to INFO. With
		// FINE, for example, main's finest message never appears here.
		String strJavaLogLevel = LogManager.getLogManager().getProperty("java.util.logging.ConsoleHandler.level");
		if (strJavaLogLevel == null)
			strJavaLogLevel = "INFO";

		// A value that is not a level name makes Level.parse throw, which aborts construction after
		// giving back the streams.
		try {
			m_streamHandler.setLevel(Level.parse(strJavaLogLevel));
		} catch (IllegalArgumentException e) {
			System.setOut(m_stdOut);
			System.setErr(m_stdErr);
			throw e;
		}
		// Attaching to the root logger reaches every logger that passes its records up to its
		// parents.
		Logger.getLogger("").addHandler(m_streamHandler);

		new ReaderThread(piOut, piErr, piLogger).start();

		// *** layout ***
		textArea.setEditable(false);

		scrollLockCheckBox.addItemListener(new MyCheckboxItemListener());

		int border = 5;
		// Three columns (5-pixel margin, fill, 5-pixel margin) and four rows (margin, the checkbox
		// at preferred height, the text area filling the rest, margin). The checkbox is aligned
		// right and centred; the scroll pane fills its cell.
		double size[][] = { { border, TableLayout.FILL, border },
				// rows
				{ border, TableLayout.PREFERRED, TableLayout.FILL, border } };

		setLayout(new TableLayout(size));
		add(scrollLockCheckBox, "1, 1, r, c");
		add(new JScrollPane(textArea), "1, 2, f, f");

		this.setPreferredSize(new Dimension(650, 150));
	}

	/**
	 * Reacts only to a frame-opened message whose "panel" entry is this view. A second view warns
	 * the user, undoes its own redirection and closes its frame. Its m_stdOut holds whatever
	 * System.out was when it was built, often the first view's pipe, so that pipe is handed back.
	 * Any exception, including a missing "panel" entry, is rethrown wrapped in a RuntimeException.
	 */
	public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata) {
		try {
			if (strMessageID.equals("Platform: internalPluginFrame opened")) {

				if (hsMessageMetadata.get("panel").equals(this)) {

					m_myInternalFrame = ((JInternalFrame) hsMessageMetadata.get("frame"));

					if (m_bViewAlreadyOpened == true) {
						JOptionPane.showMessageDialog(this, "This view can only opened once.\nMaybe you have one opened in another perspective?", "Sorry", JOptionPane.WARNING_MESSAGE);

						Logger.getLogger("").removeHandler(m_streamHandler);
						System.setOut(m_stdOut);
						System.setErr(m_stdErr);
						m_bViewClosed = true;

						m_myInternalFrame.setVisible(false);
						m_myInternalFrame.setClosed(true);
					} else {
						m_myInternalFrame.addInternalFrameListener(new MyInternalFrameListener());
						m_bViewAlreadyOpened = true;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getPersistenceID() throws Exception {
		return ("DefaultIDFromConsoleView");
	}

	public void setPersistenceData(String strPersistenceID) throws Exception {
	}

	class MyCheckboxItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Selecting Scroll Lock installs a caret that never scrolls to itself. The reader also
			// skips trimming old text while the box is selected.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// no Scrolling
				textArea.setCaret(new NonScrollingCaret());
			} else {
				// scrolling
				textArea.setCaret(new DefaultCaret());
			}
		}
	}

	class MyInternalFrameListener implements InternalFrameListener {
		public void internalFrameActivated(InternalFrameEvent e) {
		}

		public void internalFrameClosed(InternalFrameEvent e) {
		}

		/**
		 * Acts on closing, not closed. It frees the single-view flag, restores the original
		 * streams and lets the reader end.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			// Undoes what the constructor set up, in the same order as for a rejected second view.
			ConsoleView.m_bViewAlreadyOpened = false;
			
			Logger.getLogger("").removeHandler(m_streamHandler);
			System.setOut(m_stdOut);
			System.setErr(m_stdErr);
			m_bViewClosed = true;
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {
		}

		public void internalFrameDeiconified(InternalFrameEvent e) {
		}

		public void internalFrameIconified(InternalFrameEvent e) {
		}

		public void internalFrameOpened(InternalFrameEvent e) {
		}
	}

	class NonScrollingCaret extends DefaultCaret {
		private static final long serialVersionUID = 1L;

		public void adjustVisibility(Rectangle rec) {
			// prevent caret from auto scrolling
		}
	}

	class ReaderThread extends Thread {
		PipedInputStream piOut;
		PipedInputStream piErr;
		PipedInputStream piLog;

		ReaderThread(PipedInputStream piOut, PipedInputStream piErr, PipedInputStream piLog) {
			this.piOut = piOut;
			this.piErr = piErr;
			this.piLog = piLog;
			// As a daemon, the reader does not keep the JVM running after the other threads end.
			this.setDaemon(true);
		}

		public void run() {

			try {
				while (true) {
					// Polls every 100 ms, so the text from one poll is grouped by source (output,
					// error, log) rather than by the time it was written.
					Thread.sleep(100);

					boolean bTextAreaModified;
					bTextAreaModified = false;

					String str2AppendLocal;

					StringBuffer strb2Append = new StringBuffer("");
					if (piOut.available() != 0) {
						str2AppendLocal = getStringFromStream(piOut);

						strb2Append.append(str2AppendLocal);
						bTextAreaModified = true;

						// Output and error text are echoed to the streams they replaced; log text
						// is only shown in the area.
						m_stdOut.print(str2AppendLocal);
					}
					if (piErr.available() != 0) {
						str2AppendLocal = getStringFromStream(piErr);
						strb2Append.append(str2AppendLocal);
						bTextAreaModified = true;

						m_stdErr.print(str2AppendLocal);
					}
					if (piLog.available() != 0) {
						strb2Append.append(getStringFromStream(piLog));

						bTextAreaModified = true;
					}

					if (bTextAreaModified) {
						final String str2Append = strb2Append.toString();
						// The text area is changed on the event thread only.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								textArea.append(str2Append);
								// With the default caret, moving it to the end scrolls the new
								// text into view; with the non-scrolling caret the view stays
								// where it is.
								textArea.setCaretPosition(textArea.getDocument().getLength());

								// if the user does not want it: remove old text
								if (scrollLockCheckBox.isSelected() == false) {
									final int idealSize = 900000;
									final int maxExcess = 100000;
									// Text is trimmed only once it exceeds 900000 characters by at
									// least 100000, and then back to 900000. Example: a length of
									// 1000050 gives an excess of 100050, and those leading
									// characters are removed; a length of 950000 is kept as is.
									int excess = textArea.getDocument().getLength() - idealSize;
									if (excess >= maxExcess) {
										textArea.replaceRange("", 0, excess);
									}
								}
							}
						});
					} else if (m_bViewClosed) {
						// Nothing came since the streams were given back, so nothing more will.
						return;
					}

				}
			} catch (IOException e) {
				// An I/O error ends the reader with an unchecked exception; an interrupt ends it
				// quietly.
				throw new RuntimeException(e);
			} catch (InterruptedException ie) {
				return;
			}
		}

		public synchronized String getStringFromStream(PipedInputStream pi) throws IOException {
			// Takes all that waits in the pipe, so each poll empties it.
			byte[] buf = new byte[pi.available()];
			// The buffer is sized from available(), which run has already checked is non-zero; -1
			// means the stream has ended, and then nothing is appended.
			int len = pi.read(buf);
			if (len == -1) {
				return "";
			}
			// the piped streams are written as UTF-8
			String str4Stream = new String(buf, 0, len, "UTF-8");

			return (str4Stream);

		}
	}
}
