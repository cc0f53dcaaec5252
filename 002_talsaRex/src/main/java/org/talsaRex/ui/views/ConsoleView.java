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

/**
 * Shows System.out, System.err and root-logger output in a text area. Output reaches the area
 * through pipes; out and err are also echoed to the streams that were in place before. Only one
 * open frame of this view is allowed at a time.
 */
public class ConsoleView extends JPanel implements RCPPersistentPlugin, RCPGlobalMessageListener {

	/**
	 * Shared by all instances. It is set when the first frame opens and cleared when that frame
	 * closes.
	 */
	static boolean m_bViewAlreadyOpened  = false; 
	private static final long serialVersionUID = -8967707584767994612L;
	/**
	 * A writer to a full pipe waits up to a second for room, so each pipe holds far more than one
	 * poll of ordinary output.
	 */
	static final int PIPE_SIZE = 1024 * 1024;

	public static void main(String[] args) throws IOException, InterruptedException {
		UIManager.put("swing.boldMetal", Boolean.FALSE);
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
	
	JCheckBox scrollLockCheckBox = new JCheckBox("Scroll Lock");
	JTextArea textArea = new JTextArea("");
	PrintStream m_stdOut;
	PrintStream m_stdErr;
	StreamHandler m_streamHandler;
	/** Set when the view closes; the reader then ends once its pipes are drained. */
	volatile boolean m_bViewClosed;
	
	public ConsoleView() throws IOException {

		Logger.getLogger("").info("");

		scrollLockCheckBox.setSelected(false);

		PipedInputStream piOut = new PipedInputStream(PIPE_SIZE);
		PipedOutputStream poOut = new PipedOutputStream(piOut);
		// Autoflush is on, so each println reaches the pipe at once. The original stream is kept
		// so the reader can echo to it and closing can restore it.
		PrintStream psOut = new PrintStream(poOut, true, "UTF-8");
		m_stdOut = System.out;
		System.setOut(psOut);

		PipedInputStream piErr = new PipedInputStream(PIPE_SIZE);
		PipedOutputStream poErr = new PipedOutputStream(piErr);
		PrintStream psErr = new PrintStream(poErr, true, "UTF-8");
		m_stdErr = System.err;
		System.setErr(psErr);
		
		PipedInputStream piLogger = new PipedInputStream(PIPE_SIZE);
		PipedOutputStream poLogger = new PipedOutputStream(piLogger);
		PrintStream psLogger = new PrintStream(poLogger, true, "UTF-8");
		// StreamHandler buffers its output, so each record is flushed straight away to keep log
		// lines in step with out and err.
		m_streamHandler = new StreamHandler(psLogger, new InquisitionLoggingFormatter()) {
		    @Override
		    public void publish(LogRecord record) {
		        super.publish(record);
		        flush();
		    }
		};
		// Uses the level configured for ConsoleHandler, or INFO if none is set. An unknown level
		// name makes Level.parse throw, after the streams are given back.
		String strJavaLogLevel = LogManager.getLogManager().getProperty("java.util.logging.ConsoleHandler.level");
		if(null==strJavaLogLevel) {
			strJavaLogLevel = "INFO";
		};		
		try {
			m_streamHandler.setLevel(Level.parse(strJavaLogLevel));
		} catch (IllegalArgumentException e) {
			System.setOut(m_stdOut);
			System.setErr(m_stdErr);
			throw e;
		}
		Logger.getLogger("").addHandler(m_streamHandler);

		// A pipe holds a fixed buffer, and writers block once it is full. This thread drains all
		// three pipes.
		new ReaderThread(piOut, piErr, piLogger).start();
		
		// Text Area at the Center
		textArea.setEditable(false);

		scrollLockCheckBox.addItemListener(new MyCheckboxItemListener());

		int border = 5;
		// A 5 px border on all sides. Row 1 holds the checkbox at its preferred height, and row 2
		// gives the text area all remaining space.
		double size[][] = { { border, TableLayout.FILL, border },
				{ border, TableLayout.PREFERRED, TableLayout.FILL, border } };// Rows
		setLayout(new TableLayout(size));
		add(scrollLockCheckBox, "1, 1, r, c");
		add(new JScrollPane(textArea), "1, 2, f, f");
		setPreferredSize(new Dimension(650, 150));
	}
	
	class MyCheckboxItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {

			if (e.getStateChange() == ItemEvent.SELECTED) {
				// While scroll lock is on, the caret still moves to the end, but the view no
				// longer follows it.
				textArea.setCaret(new NonScrollingCaret());
			} else {
				textArea.setCaret(new DefaultCaret());
			}
		}
	}
	
	class NonScrollingCaret extends DefaultCaret {
		private static final long serialVersionUID = 1L;

		/**
		 * Left empty so moving the caret never scrolls the viewport.
		 */
		public void adjustVisibility(Rectangle nloc) {
	    }
	}
	
	class MyInternalFrameListener implements InternalFrameListener {
		@Override
		public void internalFrameActivated(InternalFrameEvent e) {			
		}
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {			
		}
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Detaches the handler and restores the original streams, so output stops going into
			// this view's pipes, and lets the reader end.
			m_bViewAlreadyOpened = false;
			Logger.getLogger("").removeHandler(m_streamHandler);
			System.setOut(m_stdOut);
			System.setErr(m_stdErr);
			m_bViewClosed = true;
		}
		@Override
		public void internalFrameDeactivated(InternalFrameEvent e) {			
		}
		@Override
		public void internalFrameDeiconified(InternalFrameEvent e) {			
		}
		@Override
		public void internalFrameIconified(InternalFrameEvent e) {
			
		}
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			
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
			// Daemon, so this endless loop never keeps the JVM alive.
			setDaemon(true);
		}

		public void run() {
			try {
				while (true) {
					// Polls every 100 ms and joins the text from all three pipes into one append.
					Thread.sleep(100);
					boolean bTextAreaModified = false;
					StringBuffer strb2Append = new StringBuffer("");
					if (piOut.available() != 0) {
						String str2AppendLocal = getStringFromStream(piOut);
						strb2Append.append(str2AppendLocal);
						bTextAreaModified = true;
						// Echoed so the text still appears on the original console.
						m_stdOut.print(str2AppendLocal);
					}
					if (piErr.available() != 0) {
						String str2AppendLocal = getStringFromStream(piErr);
						strb2Append.append(str2AppendLocal);
						bTextAreaModified = true;
						m_stdErr.print(str2AppendLocal);
					}
					if (piLog.available() != 0) {
						// Log text is shown only in the area, not echoed.
						strb2Append.append(getStringFromStream(piLog));
						bTextAreaModified = true;
					}
					if(bTextAreaModified) {
						final String str2Append = strb2Append.toString();
						// The text area is changed on the event thread only.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								textArea.append(str2Append);
								// With DefaultCaret this scrolls to the newest text; with
								// NonScrollingCaret the view stays where it is.
								textArea.setCaretPosition(textArea.getDocument().getLength());

								if (!scrollLockCheckBox.isSelected()) {

									// Drop the oldest text once the buffer grows well beyond its ideal size
									int idealSize = 90000;
									int maxExcess = 10000;

									// Trims only when scroll lock is off. At length 100,000 the
									// excess is 10,000, so the first 10,000 chars are removed,
									// leaving 90,000. At 99,999 nothing is removed, so the length
									// moves between about 90,000 and 100,000.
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
				throw new RuntimeException(e);
			}
			catch (InterruptedException ie) {
				return;
			}
		}
		/**
		 * Reads all that waits in the pipe, so each poll empties it. Returns an empty string at end
		 * of stream.
		 */
		public synchronized String getStringFromStream(PipedInputStream pi) throws IOException {
			byte[] buf = new byte[pi.available()];
			int len = pi.read(buf);
			if (len == -1) return "";
			// the piped streams are written as UTF-8
			String str4Stream = new String(buf, 0, len, "UTF-8");
			return str4Stream;
		}
	}

	@Override
	public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata) {
		try {
			// Reacts only to the open message for this panel. Any exception, such as a missing
			// "panel" entry, is rethrown unchecked.
			if(strMessageID.equals("Platform: internalPluginFrame opened") && hsMessageMetadata.get("panel").equals(this)) {
				m_myInternalFrame = (JInternalFrame) hsMessageMetadata.get("frame");
				// A second open undoes the redirections made by this instance's constructor and
				// closes its frame. The first view keeps running.
				if(m_bViewAlreadyOpened) {
					JOptionPane.showMessageDialog(this, 
							"This view can only opened once.\nMaybe you have one opened in another perspective?", "Sorry",
							JOptionPane.WARNING_MESSAGE);			
					Logger.getLogger("").removeHandler(m_streamHandler);
					System.setOut(m_stdOut);
					System.setErr(m_stdErr);
					m_bViewClosed = true;
					m_myInternalFrame.setVisible(false);
					m_myInternalFrame.setClosed(true);					
				} else {
					// This listener restores the streams when the frame closes.
					m_myInternalFrame.addInternalFrameListener(new MyInternalFrameListener());
					m_bViewAlreadyOpened = true;
				}

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getPersistenceID() throws Exception {
		return "DefaultIDFromConsoleView";
	}

	@Override
	public void setPersistenceData(String strPersistenceID) throws Exception {
	}

	private JInternalFrame m_myInternalFrame;
}
