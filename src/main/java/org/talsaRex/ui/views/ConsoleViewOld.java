/*
 * Shows the program's console output inside a Swing panel by redirecting System.out, System.err
 * and the root java.util.logging logger into three piped streams. A daemon reader thread polls the
 * pipes every 100 ms, echoes out and err text to the saved original streams, and appends
 * everything to a read-only text area on the event thread. Platform messages link the panel to its
 * internal frame, and a static flag lets only one instance stay open. Closing that frame gives
 * back the streams, removes the handler and sets m_bViewClosed, after which the reader drains its
 * pipes and ends.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleViewOld extends JPanel implements RCPPersistentPlugin, RCPGlobalMessageListener
{

    /**
     * Scroll lock works by swapping the caret: while the box is selected, the caret no longer
     * scrolls the view to itself, so appended text leaves the visible region where it is.
     */
    class MyCheckboxItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
                textArea.setCaret(new NonScrollingCaret());
            }
            else
            {
                textArea.setCaret(new DefaultCaret());
            }
        }
    }

    /**
     * Only the closing callback does anything; the view's teardown is tied to the user closing its
     * frame.
     */
    class MyInternalFrameListener implements InternalFrameListener
    {
        public void internalFrameActivated(InternalFrameEvent e)
        {
        }

        public void internalFrameClosed(InternalFrameEvent e)
        {
        }

        /**
         * Puts the saved original streams back, removes the log handler and clears the flag, so
         * the view can be opened again; the reader ends once it has drained its pipes.
         */
        public void internalFrameClosing(InternalFrameEvent e)
        {
            m_bViewAlreadyOpened = false;
            LogManager.getLogManager().getLogger("").removeHandler(m_streamHandler);
            System.setOut(m_stdOut);
            System.setErr(m_stdErr);
            m_bViewClosed = true;
        }

        public void internalFrameDeactivated(InternalFrameEvent e)
        {
        }

        public void internalFrameDeiconified(InternalFrameEvent e)
        {
        }

        public void internalFrameIconified(InternalFrameEvent e)
        {
        }

        public void internalFrameOpened(InternalFrameEvent e)
        {
        }
    }

    /**
     * DefaultCaret calls adjustVisibility to scroll the caret into view, so this no-op keeps the
     * viewport still even though each append moves the caret to the end of the document.
     */
    class NonScrollingCaret extends DefaultCaret {
        private static final long serialVersionUID = 1L;

        public NonScrollingCaret() {
        }

        @Override
        public void adjustVisibility(Rectangle rec) {
            return;
        }

    }

    /**
     * Daemon, so a reader still polling never keeps the JVM from exiting.
     */
    class ReaderThread extends Thread {
        PipedInputStream piErr;
        PipedInputStream piLog;

        PipedInputStream piOut;

        ReaderThread(PipedInputStream piOut, PipedInputStream piErr, PipedInputStream piLog) {
            this.piOut = piOut;
            this.piErr = piErr;
            this.piLog = piLog;
            setDaemon(true);
        }

        public synchronized String getStringFromStream(PipedInputStream pi) throws IOException {
            // The buffer is sized from what is buffered right now; callers check available()
            // first, so it is never empty when used here.
            byte[] buf = new byte[pi.available()];
            // Reads all that waits in the pipe, so each poll empties it; returns an empty string at
            // end of stream.
            int len = pi.read(buf);
            if (len == -1) {
                return "";
            }
            // the piped streams are written as UTF-8
            String str4Stream = new String(buf, 0, len, "UTF-8");
            return str4Stream;
        }

        @Override
        public void run() {
            try {
                // reuse byte array?
                while (true) {
                    // The sleep batches output: one poll gathers all three pipes into a single
                    // append, so within a batch text is ordered out, err, log rather than by the
                    // time it was written.
                    Thread.sleep(100);

                    boolean bTextAreaModified = false;
                    StringBuffer strb2Append = new StringBuffer("");
                    if (piOut.available() != 0) {
                        String str2AppendLocal = getStringFromStream(piOut);
                        strb2Append.append(str2AppendLocal);
                        bTextAreaModified = true;
                        // to std out too; for corner cases
                        m_stdOut.print(str2AppendLocal);
                    }
                    if (piErr.available() != 0) {
                        String str2AppendLocal = getStringFromStream(piErr);
                        strb2Append.append(str2AppendLocal);
                        bTextAreaModified = true;
                        // to std err too; for corner cases
                        m_stdErr.print(str2AppendLocal);
                    }
                    // Log text is not echoed, since the root logger's other handlers still receive
                    // the same records.
                    if (piLog.available() != 0) {
                        strb2Append.append(getStringFromStream(piLog));
                        bTextAreaModified = true;
                    }
                    if (bTextAreaModified) {
                        final String str2Append = strb2Append.toString();
                        // the text area is changed on the event thread only
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                textArea.append(str2Append);
                                // move caret to end
                                textArea.setCaretPosition(textArea.getDocument().getLength());
                                if (!scrollLockCheckBox.isSelected()) {
                                    // Trimming happens only when scroll lock is off, so locked
                                    // text does not shift under the reader. At a length of 100000,
                                    // excess is 10000, which reaches maxExcess, so the first 10000
                                    // chars go and 90000 remain; at 99999, excess is 9999 and
                                    // nothing is removed.
                                    final int idealSize = 90000; // 90k chars
                                    final int maxExcess = 10000;

                                    int excess = textArea.getDocument().getLength() - idealSize;
                                    if (excess >= maxExcess) {
                                        textArea.replaceRange("", 0, excess);
                                    }
                                }
                            }
                        });
                    } else if (m_bViewClosed) {
                        // nothing came since the streams were given back, so nothing more will
                        return;
                    }
                }
            } catch (IOException e) {
                // An I/O failure on a pipe ends the reader with an unchecked exception; the text
                // area then stops updating.
                throw new RuntimeException(e);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    /**
     * Static, so it is shared by every instance; it is set when a frame is accepted and cleared
     * when that frame closes.
     */
    static boolean m_bViewAlreadyOpened                   = false;
    private static final long serialVersionUID            = -8967707584767994612L;

    private JInternalFrame    m_myInternalFrame;
    /**
     * The streams that were in place before this view redirected them; used both for echoing and
     * for restoring.
     */
    PrintStream               m_stdErr;
    PrintStream               m_stdOut;
    StreamHandler             m_streamHandler;
    /** Set when the view closes; the reader then ends once its pipes are drained. */
    volatile boolean          m_bViewClosed;

    /**
     * A writer to a full pipe waits up to a second for room, so each pipe holds far more than one
     * poll of ordinary output.
     */
    static final int          PIPE_SIZE                   = 1024 * 1024;

    /**
     * Demo run: loads the logging configuration, shows the panel in a plain frame, then writes to
     * out, err and the logger once a second.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        FileInputStream fisLoggingConfig = new FileInputStream(TalsaRexConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));
        LogManager.getLogManager().readConfiguration(fisLoggingConfig);
        fisLoggingConfig.close();
        // Named after the package of ConsoleView, so the logging configuration for that package
        // decides what gets through.
        Logger myLogger = LoggerFactory.getLogger(ConsoleView.class.getPackage().getName());
        JFrame frame = new JFrame();
        frame.setContentPane(new ConsoleViewOld());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        while (true) {
            Thread.sleep(1000);
            System.out.println(System.currentTimeMillis());
            System.err.println("123456789");
            myLogger.info("logging - huuhuu");
            // hide in console
            myLogger.debug("logging - huuhuu - finest");
        }

    }

    JCheckBox scrollLockCheckBox = new JCheckBox("Scroll Lock");

    JTextArea textArea           = new JTextArea("");

    /**
     * The originals are saved before each System.setOut/setErr, since restoring later relies on
     * them.
     */
    public ConsoleViewOld() throws IOException
    {
        // used to test logging.properties - should never show up!
        LoggerFactory.getLogger("").info("");
        scrollLockCheckBox.setSelected(false);
        PipedInputStream piOut = new PipedInputStream(PIPE_SIZE);
        PipedOutputStream poOut = new PipedOutputStream(piOut);
        // Autoflush on, so each println reaches the pipe at once instead of waiting in the
        // PrintStream buffer.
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
        // StreamHandler buffers its output, so publish flushes after every record to make it
        // visible within one poll.
        m_streamHandler = new StreamHandler(psLogger, new InquisitionLoggingFormatter()) {
            @Override
            public void publish(LogRecord record) {
                super.publish(record);
                flush(); // push it out
            }
        };
        // The handler takes the same level as the ConsoleHandler, so the view shows what the
        // terminal console would.
        String strJavaLogLevel = LogManager.getLogManager().getProperty("java.util.logging.ConsoleHandler.level");
        if (strJavaLogLevel == null) {
            // ConsoleHandler defaults to INFO
            strJavaLogLevel = "INFO";
        }
        // An unparsable level string makes Level.parse throw, and the constructor fails after
        // giving back the streams.
        try {
            m_streamHandler.setLevel(Level.parse(strJavaLogLevel));
        } catch (IllegalArgumentException e) {
            System.setOut(m_stdOut);
            System.setErr(m_stdErr);
            throw e;
        }
        // The handler is added and the reader started only after the level parsed, so a failed
        // constructor leaves no handler or thread behind.
        LogManager.getLogManager().getLogger("").addHandler(m_streamHandler);
        new ReaderThread(piOut, piErr, piLogger).start();
        textArea.setEditable(false);
        scrollLockCheckBox.addItemListener(new MyCheckboxItemListener());
        // layout
        final int border = 5;
        // Five-pixel borders around one column; the checkbox row takes its preferred height,
        // right-aligned, and the text area fills the rest.
        double[] columns = { border, TableLayout.FILL, border };
        double[] rows = { border, TableLayout.PREFERRED, TableLayout.FILL, border };
        setLayout(new TableLayout(columns, rows));
        add(scrollLockCheckBox, "1, 1, r, c");
        add(new JScrollPane(textArea), "1, 2, f, f");
        setPreferredSize(new Dimension(650, 150));
    }

    /**
     * Acts only on the platform's frame-opened message for this very panel; any other message is
     * ignored. The first instance to be opened attaches the close listener and sets the static
     * flag; a later one is refused and closed.
     */
    @Override
    public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata)
    {
        try
        {
            // A message without a "panel" entry throws a NullPointerException here, which the
            // catch below wraps.
            if (strMessageID.equals("Platform: internalPluginFrame opened") && hsMessageMetadata.get("panel").equals(this))
            {
                m_myInternalFrame = (JInternalFrame) hsMessageMetadata.get("frame");
                if (m_bViewAlreadyOpened)
                {
                    JOptionPane.showMessageDialog(this, "This view can only opened once.\n" + "Maybe you have one opened in another perspective?", "Sorry", JOptionPane.WARNING_MESSAGE);
                    // The constructor has already redirected the streams and added the log handler,
                    // so a rejected duplicate must restore them before closing.
                    LogManager.getLogManager().getLogger("").removeHandler(m_streamHandler);
                    System.setOut(m_stdOut);
                    System.setErr(m_stdErr);
                    m_bViewClosed = true;
                    // Hidden before closing; setClosed can throw PropertyVetoException, which is
                    // why the whole method sits in a catch that wraps everything as a
                    // RuntimeException.
                    m_myInternalFrame.setVisible(false);
                    m_myInternalFrame.setClosed(true);
                }
                else
                {
                    // Only the accepted instance gets the listener, so only its closing clears the
                    // static flag.
                    m_myInternalFrame.addInternalFrameListener(new MyInternalFrameListener());
                    m_bViewAlreadyOpened = true;
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Persistence data is accepted and discarded; the view has no state to restore.
     */
    @Override
    public void setPersistenceData(String strPersistenceID) throws Exception {

    }

    @Override
    public String getPersistenceID() throws Exception {
        // Returns a fixed ID, and setPersistenceData ignores what it is given.
        return "DefaultIDFromConsoleView";
    }

}
