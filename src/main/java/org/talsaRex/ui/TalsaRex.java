/*
 * Builds and runs a desktop shell whose tabs ("perspectives") each hold a desktop pane of internal
 * frames, and whose menus are generated from plugin jars on disk. Startup in openPlatform builds
 * the frame and menus, copies reference config files, starts background Runnable plugins on daemon
 * threads, then restores tabs, views, bounds and theme from a persistence file. Closing writes
 * that file back. All frame, tab, plugin and listener state is static, so every instance and
 * static helper shares one main frame and one tab pane. Platform events reach plugins through a
 * listener list as a string ID plus a metadata table.
 */
package org.talsaRex.ui;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import de.dfki.inquisition.collections.MultiValueConfiguration;
import de.dfki.inquisition.collections.MultiValueTreeMap;
import de.dfki.inquisition.exceptions.ExceptionUtils;
import de.dfki.inquisition.file.FileUtils;
import de.dfki.inquisition.ui.tabs.ButtonTabComponent;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.talsaRex.core.TalsaRexConstants;
import org.talsaRex.core.RCPGlobalMessageListener;
import org.talsaRex.core.RCPPersistentPlugin;

/**
 * Menu items route their action commands to actionPerformed on this instance, so the menu-building
 * methods register this object as their listener.
 */
public class TalsaRex implements ActionListener, Serializable {
	/**
	 * Loaded once in openPlatform; when it stays null, new perspectives get no background border.
	 */
	static BufferedImage m_backgroundImage = null;
	/**
	 * Incremented at the end of openPlatform and decremented in closePlatform.
	 */
	static int m_TalsaRexObjectCount = 0;
	/**
	 * Created by openPlatform; static methods such as moveView and showView depend on it and on
	 * the tab pane having been set up first.
	 */
	static JFrame m_MainFrame;
	/**
	 * Each tab component is cast to JDesktopPane throughout the class, so only desktop panes may
	 * be added as tabs.
	 */
	static TabbedPane m_PlatformTabbedPane;
	/**
	 * Keyed by the runnable jar's file name; insertion order matches the order in which
	 * startRunnablePlugins started them.
	 */
	static LinkedHashMap<String, Runnable> m_RunnablePlugins = new LinkedHashMap<String,Runnable>();
	static LinkedHashMap<String, Thread> m_RunnablePluginsThreads = new LinkedHashMap<String,Thread>();
	/**
	 * Listeners are never removed here, so a view panel registered in showView stays notified
	 * after its frame is closed.
	 */
	static Vector<RCPGlobalMessageListener> m_vPlatformGlobalMessageListeners = new Vector<RCPGlobalMessageListener>();
	
	private static final long serialVersionUID = 5570031248245405965L;
	protected boolean m_bExitVM = true;
	String m_strCurrentTheme = "";
	/**
	 * Plugin and theme directories are both resolved through TalsaRexConstants when the instance
	 * is created.
	 */
	String m_strPluginDirectory = TalsaRexConstants.addKafkaBaseDir2RelativePath("./plugins");
	String m_strThemesDirectory = TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/themes");

	public TalsaRex(String strTitle) throws Exception {
		// openPlatform runs on the calling thread; only showing the frame and refreshing its
		// look-and-feel are handed to the event dispatch thread.
		this.openPlatform(strTitle);

		EventQueue.invokeLater(new Runnable(){
			public void run() {
				m_MainFrame.setVisible(true);
				SwingUtilities.updateComponentTreeUI(m_MainFrame);
				SwingUtilities.updateComponentTreeUI(m_MainFrame);
			}
		});
	}
	
	/**
	 * a platform plugin will receive global messages from the platform, when it implements RCPGlobalMessageListener
	 * @param platformGlobalMessageListener
	 */
	public static void addGlobalPlatformMessageListener(RCPGlobalMessageListener platformGlobalMessageListener){
		m_vPlatformGlobalMessageListeners.add(platformGlobalMessageListener);
	}
		
	/**
	 * Walks the tree depth-first and copies each qualifying reference file to the same path
	 * without its suffix, never overwriting an existing target.
	 */
	public static void copyReferenceConfigFiles(File file2Scan) throws IOException{
		if(file2Scan.isDirectory()){
			for(File newFile2Scan:file2Scan.listFiles())
				copyReferenceConfigFiles(newFile2Scan);
		} else {
			// On an OS not listed below the suffix stays empty, so only generic ".reference" files
			// qualify, with no OS-specific one to look for.
			String strOsSuffix = "";
			String strOSName = System.getProperty("os.name").toLowerCase(); 
			if (strOSName.startsWith("win")){
				strOsSuffix = ".win";
			}
			else if (strOSName.startsWith("mac")){
				strOsSuffix = ".mac";
			}
			else if (strOSName.startsWith("aix") || strOSName.startsWith("digital unix") || strOSName.startsWith("freebsd") ||
					 strOSName.startsWith("hp ux") || strOSName.startsWith("irix") || strOSName.startsWith("linux") ||
					 strOSName.startsWith("solaris")){
				strOsSuffix = ".unix";
			}			
			
			// The canonical path is used so the suffix checks and the derived destination work on
			// a resolved path.
			String strPath2Scan = file2Scan.getCanonicalPath();
			
			// a generic reference file is only copied if there is no OS-specific one
			if(strPath2Scan.endsWith(".reference")){
				if(strOsSuffix.length() > 0 && new File(strPath2Scan +strOsSuffix).exists())
					return;
			} else if(strPath2Scan.endsWith(".reference"+strOsSuffix)==false)
				return;
			
				// Strips everything from the last ".reference" on; for example
				// "app.conf.reference.win" and "app.conf.reference" both yield the destination
				// "app.conf".
				String strFilePathNoSuffix = strPath2Scan.substring(0, strPath2Scan.lastIndexOf(".reference"));
				File fDestination = new File(strFilePathNoSuffix);
				
				if(fDestination.exists()) return;
				
				FileUtils.copyFile(file2Scan, fDestination);
	
		}
	}
	
	/**
	 * Dispatch is synchronous on the caller's thread, in registration order; size() is read on
	 * every pass, so a listener added during dispatch is also called, and an exception from one
	 * listener stops the remaining ones.
	 */
	public static void fireGlobalPlatformMessage(String strMessageID, Hashtable <Object, Object> hsMessageMetadata) {
		for(int i=0; i<m_vPlatformGlobalMessageListeners.size(); i++){
			m_vPlatformGlobalMessageListeners.elementAt(i).getGlobalPlatformMessage(strMessageID, hsMessageMetadata);
		}
	}

	public static int getTalsaRexObjectCount() {
		return m_TalsaRexObjectCount;
	}
	
	public static JFrame getMainFrame() {
		return m_MainFrame;
	}

	public static String getPerspectiveName(int iTabIndex){
		return m_PlatformTabbedPane.getTitleAt(iTabIndex);
		
	}
	
	/**
	 * Returns a new list of every internal frame in the tab, including iconified ones; callers can
	 * change it without affecting the desktop pane.
	 */
	public static ArrayList<JInternalFrame> getPerspectivePluginFrames(int iTabIndex){
		JInternalFrame[] aInternalFrames = ((JDesktopPane)m_PlatformTabbedPane.getComponentAt(iTabIndex)).getAllFrames();
		ArrayList<JInternalFrame> alPluginFrames = new ArrayList<JInternalFrame>();
		alPluginFrames.addAll(Arrays.asList(aInternalFrames));
		return alPluginFrames;
	}
	
	/**
	 * Returns an instance of the first panel class found among the directory's jars: first it
	 * tries a class named like the jar without ".jar", then the class named in the jar manifest's
	 * main attributes. A jar that matches neither is skipped; when none match, an exception names
	 * the directory.
	 */
	private static JPanel getPluginPanel(String strPluginDirectory) throws Exception{
		File pluginDirectory = new File(strPluginDirectory);
		
		File[] faPluginFiles = pluginDirectory.listFiles();
		
		for(int i=0;i<faPluginFiles.length;i++){
			String strPluginName = faPluginFiles[i].getName();
			if(strPluginName.endsWith(".jar") == false) continue;
            Class clPlugin;
        	try{
		    	 clPlugin = Class.forName(strPluginName.substring(0, strPluginName.lastIndexOf(".")));
 		    	 return (JPanel)clPlugin.newInstance();
        	}catch(ClassNotFoundException e){}
        	
        	JarFile jarfPlugin = new JarFile(faPluginFiles[i]);
        	String strPluginPanel = jarfPlugin.getManifest() == null ? null : jarfPlugin.getManifest().getMainAttributes().getValue("KafkaPanel");
        	jarfPlugin.close();
        	if(strPluginPanel == null) continue;
	    	clPlugin = Class.forName(strPluginPanel);
	    	return (JPanel)clPlugin.newInstance();
		}

		throw new Exception("no plugin-enabled jar found in "+strPluginDirectory);
	}
	
	public static LinkedHashMap<String, Runnable> getRunnablePlugins(){
		return m_RunnablePlugins;
	}
	
	public static LinkedHashMap<String, Thread> getRunnablePluginThreads(){
		return m_RunnablePluginsThreads;
	}
	
	/**
	 * Returns the index of the tab whose desktop pane contains the panel at any depth, or -1 if no
	 * tab does.
	 */
	public static int getViewPerspectiveIndex(JPanel embeddedPanel) {
		try{
			for(int i=0; i<m_PlatformTabbedPane.getTabCount(); i++){
				Container desktopPane = (Container)m_PlatformTabbedPane.getComponentAt(i);
				if(desktopPane.isAncestorOf(embeddedPanel)) return i;
			}
		} catch (NullPointerException e){
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e));
		}
		return -1;
	}
	
	public static void main(String[] argv) throws Exception {
		String strTitle;
		if(argv.length == 0)
			strTitle = "Kafka Rich Client Platform";
		else
			strTitle = argv[0];
		
		new TalsaRex(strTitle);
	}
	
	/**
	 * Moves a frame to another tab and selects that tab; moving to the tab it is already on does
	 * nothing.
	 */
	public static void moveView(final JInternalFrame internalFrame, final int iGoalTabIndex){
		try {
			final int iSourceTabIndex = TalsaRex.getViewPerspectiveIndex((JPanel)internalFrame.getContentPane());
			if(iGoalTabIndex==iSourceTabIndex) return;
			
			// The default button is read before removal and set again after the frame is added to
			// the target pane, so the frame has the same default button after the move.
			JButton defaultButton = internalFrame.getRootPane().getDefaultButton();
			internalFrame.setSelected(false);
			
			((JDesktopPane)m_PlatformTabbedPane.getComponentAt(iSourceTabIndex)).remove(internalFrame);
			
			JInternalFrame jOldSelectedInternalFrame = ((JDesktopPane)m_PlatformTabbedPane.getComponentAt(iGoalTabIndex)).getSelectedFrame();
			// Any frame selected in the target pane is deselected first, so the moved frame can
			// become the only selected frame there.
			if(jOldSelectedInternalFrame!=null) jOldSelectedInternalFrame.setSelected(false);
			
			((JDesktopPane)m_PlatformTabbedPane.getComponentAt(iGoalTabIndex)).add(internalFrame);				
			m_PlatformTabbedPane.setSelectedIndex(iGoalTabIndex);
			
			internalFrame.getRootPane().setDefaultButton(defaultButton);

			// Reselection and the move message are deferred to the event queue, so they run after
			// the tab switch has been processed; listeners get the source and goal indices plus
			// the panel and frame.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						internalFrame.setSelected(true);
						
						Hashtable <Object, Object> hsMetadata = new Hashtable<Object, Object> ();
						hsMetadata.put("source", iSourceTabIndex);
						hsMetadata.put("goal", iGoalTabIndex);
						hsMetadata.put("panel", internalFrame.getContentPane());
						hsMetadata.put("frame", internalFrame);
						TalsaRex.fireGlobalPlatformMessage("Platform: internalPluginFrame moved", hsMetadata);
					} catch (PropertyVetoException e) {
						Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e));
					}
				}
			});
		} catch (PropertyVetoException e) {
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e));
		}
	}

	/**
	 * Wraps the panel in a closable, resizable internal frame, adds it to the currently selected
	 * tab, and announces it to listeners. Callers that target a specific tab must select it before
	 * calling.
	 */
	public static JInternalFrame showView(String strTitle, JPanel pluginPanel, String strPersistenceID) throws Exception{
		final RCPInternalFrame internalPluginFrame = new RCPInternalFrame(strTitle);
		try{
			internalPluginFrame.setResizable(true);
			internalPluginFrame.setIconifiable(true);
			internalPluginFrame.setClosable(true);
			internalPluginFrame.setMaximizable(true);
			
			// Visibility is set later on the event queue, after the frame has been added and
			// placed below.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					internalPluginFrame.setVisible(true);
				}
			});
			
			
			internalPluginFrame.setFrameIcon(new ImageIcon(TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/Platform_small.png")));
			
			internalPluginFrame.setContentPane(pluginPanel);
			internalPluginFrame.pack();
			((JDesktopPane)m_PlatformTabbedPane.getSelectedComponent()).add(internalPluginFrame);
			
			// Registration happens before the opened message below is fired, so a listening panel
			// receives the message for its own frame.
			if(pluginPanel instanceof RCPGlobalMessageListener)
				addGlobalPlatformMessageListener((RCPGlobalMessageListener)pluginPanel);
			
			if(strPersistenceID==null){
				// New frames cascade by the frame count, which already includes this frame; with
				// two frames already present the count is 3 and the frame goes to (30, 30).
				int iViewCount = TalsaRex.getPerspectivePluginFrames(m_PlatformTabbedPane.getSelectedIndex()).size();
				internalPluginFrame.setLocation(iViewCount*10, iViewCount*10);
				internalPluginFrame.pack();
			} else
				((RCPPersistentPlugin)pluginPanel).setPersistenceData(strPersistenceID);

			internalPluginFrame.setSelected(true);
			
			Hashtable <Object, Object> hsMetadata = new Hashtable<Object, Object> ();
			hsMetadata.put("panel", pluginPanel);
			hsMetadata.put("frame", internalPluginFrame);
			fireGlobalPlatformMessage("Platform: internalPluginFrame opened", hsMetadata);	
			
			return internalPluginFrame;
		}catch(Exception e){
			internalPluginFrame.dispose();
			throw e;
		}
	}
	
	/**
	 * The view's title is the last element of the plugin directory path, for example
	 * "views/tools/Editor" gives "Editor".
	 */
	public static JInternalFrame showView(String strPluginDirectory, String strPersistenceID) throws Exception {
		String strPluginDirectoryLocal = TalsaRexConstants.addKafkaBaseDir2RelativePath(strPluginDirectory);		
		String strTitle = (new File(strPluginDirectoryLocal)).getName();
		
		final JPanel pluginPanel = getPluginPanel(strPluginDirectoryLocal);
		pluginPanel.setOpaque(true);		

		return TalsaRex.showView(strTitle, pluginPanel, strPersistenceID);
	}
	
	/**
	 * Each command is tested separately; the prefix commands carry their argument after the
	 * prefix.
	 */
	public void actionPerformed(ActionEvent e) {
		final String strActionCommand = e.getActionCommand();
		
		if (strActionCommand.indexOf("showView") == 0){
			// Removes the 8-character "showView" prefix, leaving the directory path that
			// getPluginsMenuItem appended.
			final String strPluginDirectory = strActionCommand.substring(8, strActionCommand.length());
			
			try{
				TalsaRex.showView(strPluginDirectory, null);
			} catch (Exception e1) {
				// The full stack trace goes to the log, while the dialog shows only the exception
				// message.
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				PrintStream stackTrace = new PrintStream(byteArrayOutputStream);
				e1.printStackTrace(stackTrace);
				stackTrace.flush();
				try {
					byteArrayOutputStream.flush();
				} catch (IOException e2) {
					throw new RuntimeException(e2);
				}
				
				Logger.getLogger(this.getClass().getPackage().getName()).warning(byteArrayOutputStream.toString());
				
				JOptionPane.showMessageDialog(m_MainFrame, "Error by loading '"+strPluginDirectory+"':\n"+e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if(strActionCommand.equals("newPerspective")){
			String strPerspectiveName = JOptionPane.showInputDialog(m_MainFrame, "Type in the name for the new perspective: ", "Perspective name", JOptionPane.QUESTION_MESSAGE);
			if(strPerspectiveName != null) this.createPerspective(strPerspectiveName);
		}
		
		if(strActionCommand.equals("deletePerspective")){
			this.deletePerspective(m_PlatformTabbedPane.getSelectedIndex());
		}
		
		if (strActionCommand.indexOf("changeTheme") == 0){
			// Removes the 11-character "changeTheme" prefix; an installed look-and-feel command
			// leaves "_javaInstalled_" plus the class name, which setTheme recognises.
			final String strTheme = strActionCommand.substring(11, strActionCommand.length());
			setTheme(strTheme);
		}
		
		if(strActionCommand.equals("quitApplication"))
			closePlatform();
		
		if(strActionCommand.equals("aboutDialog"))
			showAboutDialog();
		
		if(strActionCommand.equals("versionInfo"))
			showVersionInfo();
	}

	/**
	 * Saves state before leaving; if saving throws, the RuntimeException prevents both exit and
	 * dispose.
	 */
	void closePlatform(){
		try {
			persistPlatform();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		m_TalsaRexObjectCount--;
		
		// setClosingBehaviour(false) keeps the JVM running and only disposes the main frame.
		if (m_bExitVM){
			System.exit(0);
		} else {
			m_MainFrame.dispose();
		}
	}
	
	/**
	 * Menu order is Application, Window, one menu per plugin category, then Info.
	 */
	private JMenuBar createMenuBar() throws Exception{
		JMenuBar menuBar = new JMenuBar();
				
		JMenu applicationMenu = getApplicationMenu();
		menuBar.add(applicationMenu);
		
		JMenu windowMenu = getWindowMenu();
		menuBar.add(windowMenu);
		
		// Only submenus of the views directory become menu-bar menus; leaf items directly under it
		// are not added. If the directory itself holds a jar or is hidden from menus, the result
		// is not a JMenu and startup fails.
		JMenuItem pluginMenu = getPluginsMenuItem(TalsaRexConstants.addKafkaBaseDir2RelativePath(m_strPluginDirectory+"/views"));
		if(pluginMenu instanceof JMenu)
			for(Component menuItem : ((JMenu)pluginMenu).getMenuComponents()){
				if(menuItem instanceof JMenu)
					menuBar.add((JMenu)menuItem);
			}
		else throw new IllegalStateException("Error during plugins menu creation: illegal state in views-directory");
		
		JMenu infoMenu = getInfoMenu();
		menuBar.add(infoMenu);
	
		return menuBar;
	}
	/**
	 * Adds a desktop pane as a new tab, with the shared background border when one was loaded.
	 */
	public JDesktopPane createPerspective(String strPerspectiveName) {
		JDesktopPane desktopPane = new JDesktopPane();
		if(m_backgroundImage != null)
			desktopPane.setBorder(new CentredBackgroundBorder(m_backgroundImage));
		m_PlatformTabbedPane.addTab(strPerspectiveName, desktopPane);
		// Every tab except the first gets a close button, which matches deletePerspective refusing
		// index 0.
		if(m_PlatformTabbedPane.getTabCount()-1 != 0){
			ButtonTabComponent tabComponent = new ButtonTabComponent(m_PlatformTabbedPane, "close this perspective", null) {
				private static final long serialVersionUID = 0L;

				@Override
				public void buttonClickedAction() {
					// The index is looked up when the button is clicked, so it stays right after
					// earlier tabs were removed.
					deletePerspective(m_PlatformTabbedPane.indexOfTabComponent(this));
				}
			};
			m_PlatformTabbedPane.setTabComponentAt(m_PlatformTabbedPane.getTabCount()-1, tabComponent);
		}
		return desktopPane;
	}
	
	/**
	 * Index 0 is refused with an error dialog. Frames in the tab are disposed only after the user
	 * confirms, then the tab is removed.
	 */
	public void deletePerspective(int iPerspectiveIndex){
		if(iPerspectiveIndex == 0){
			JOptionPane.showMessageDialog(m_MainFrame, "Can't delete the first perspective", "Error", JOptionPane.ERROR_MESSAGE);
			return;				
		}
		JDesktopPane selectedDesktopPane = (JDesktopPane)m_PlatformTabbedPane.getComponentAt(iPerspectiveIndex);
		if(selectedDesktopPane.getAllFrames().length > 0){
		   	int iAnswer = JOptionPane.showConfirmDialog(m_MainFrame, "There are still opened windows in this perspective.\nShould I close it anyway?", "Closing perspective", JOptionPane.YES_NO_OPTION);
	    	// Closing the dialog returns CLOSED_OPTION and therefore proceeds with closing.
	    	if(iAnswer==JOptionPane.NO_OPTION){
				return;
	    	}
	    	for(JInternalFrame frame:selectedDesktopPane.getAllFrames())
	    		frame.dispose();
		}
		m_PlatformTabbedPane.remove(iPerspectiveIndex);
	}

	private JMenu getApplicationMenu(){
		JMenu applicationMenu = new JMenu("Application");
		JMenuItem quitMenuItem = new JMenuItem("Quit");
		quitMenuItem.setActionCommand("quitApplication");
		quitMenuItem.addActionListener(this);
		applicationMenu.add(quitMenuItem);		
		return applicationMenu;
	}

	private JMenu getInfoMenu() {
		JMenu infoMenu = new JMenu("Info");
		JMenuItem aboutMenuItem = new JMenuItem("About..");
		aboutMenuItem.setActionCommand("aboutDialog");
		aboutMenuItem.addActionListener(this);
		infoMenu.add(aboutMenuItem);
		JMenuItem versionMenuItem = new JMenuItem("Version");
		versionMenuItem.setActionCommand("versionInfo");
		versionMenuItem.addActionListener(this);
		infoMenu.add(versionMenuItem);
		return infoMenu;
	}
	private JMenu getPerspectivesMenu() {
		JMenu	perspectivesMenu = new JMenu("Perspectives");
		JMenuItem newPerspectiveItem = new JMenuItem("new");
		newPerspectiveItem.setActionCommand("newPerspective");
		newPerspectiveItem.addActionListener(this);
		perspectivesMenu.add(newPerspectiveItem);
		
		JMenuItem deletePerspectiveItem = new JMenuItem("delete");
		deletePerspectiveItem.setActionCommand("deletePerspective");
		deletePerspectiveItem.addActionListener(this);
		perspectivesMenu.add(deletePerspectiveItem);
		
		return perspectivesMenu;
	}

	/**
	 * Builds the menu tree recursively: a directory holding any .jar becomes a leaf item whose
	 * command is "showView" plus the directory path, and any other directory becomes a submenu of
	 * its subdirectories' items. Returns null for ".svn" directories and for directories
	 * containing an entry whose name includes the marker checked below.
	 */
	private JMenuItem getPluginsMenuItem(String strPluginDirectory) throws Exception{
		JMenuItem pluginMenuItem = null;       
		File fCurrentDirectory = new File(strPluginDirectory);
		File[] faPluginDirectories = fCurrentDirectory.listFiles();
		
		if(fCurrentDirectory.getName().toLowerCase().equals(".svn")) return null;

		for(int i=0;i<faPluginDirectories.length;i++){
			String strFileName = faPluginDirectories[i].getName();
			// One marked entry hides the whole directory and its subtree, even if jars were
			// already seen in the loop.
			if(strFileName.indexOf("not4KafkaRCPMenu") != -1) return null;
			if(strFileName.endsWith(".jar")){
				pluginMenuItem = new JMenuItem(fCurrentDirectory.getName());
				pluginMenuItem.setActionCommand("showView"+strPluginDirectory);
				pluginMenuItem.addActionListener(this);
			}
		}
		if(pluginMenuItem!=null) return pluginMenuItem;

		pluginMenuItem = new JMenu(fCurrentDirectory.getName());
				
		// Children are grouped by menu text, so several subdirectories with the same name all stay
		// under one key.
		MultiValueTreeMap<String, JMenuItem> newMenuItems = new MultiValueTreeMap(LinkedList.class);
		JMenuItem newMenuItem;
		for(int z=0;z<faPluginDirectories.length;z++){
			if(faPluginDirectories[z].isDirectory() == false) continue;
			newMenuItem = getPluginsMenuItem(faPluginDirectories[z].getPath());
			if(newMenuItem!=null) newMenuItems.add(newMenuItem.getText(), newMenuItem);
		}
		
		// apply ordering from file (if there is one)
		File fMenuOrderFile = new File(fCurrentDirectory.getCanonicalPath()+"/pluginMenuOrder.txt");
		String[] straMenuOrder = new String[0];
		if(fMenuOrderFile.exists()){
			String strMenuOrder = FileUtils.file2String(fMenuOrderFile.getCanonicalPath());
			straMenuOrder = strMenuOrder.split("\n");
		}
		
		// Names listed in pluginMenuOrder.txt, one per line, come first in file order; lines
		// starting with "#" and names with no matching item are skipped. Each placed name is
		// removed from the map so it is not added twice.
		for(String strMenuName:straMenuOrder){
			if(strMenuName.startsWith("#")) continue;

			Collection<JMenuItem> newMenuItems4Name = newMenuItems.get(strMenuName);
			if(newMenuItems4Name == null || newMenuItems4Name.size()==0) continue;
			
			for(JMenuItem newMenuItem4Name: newMenuItems4Name)
				pluginMenuItem.add(newMenuItem4Name);
			newMenuItems.remove(strMenuName);
		}
		
		// add not setup menu-names
		for(JMenuItem newMenuItemLeft:newMenuItems.values())
			pluginMenuItem.add(newMenuItemLeft);
		
		return pluginMenuItem;
	}
	
	/**
	 * file 'runnableStartOrder' make it possible to set start order for runnables
	 * file entries: relative filename starting from plugins/runnables dir. '#' at beginning of line = comment
	 */
	private LinkedList getRunnablePluginOrder() {		
		// Missing file yields an empty list, so all runnables then start in directory-listing
		// order.
		LinkedList llRunnableOrder = new LinkedList();
		
		try{
			File fRunnableOrderFile = new File(TalsaRexConstants.addKafkaBaseDir2RelativePath(m_strPluginDirectory+"/runnables/runnableStartOrder.txt"));
			String[] straRunnableOrder = new String[0];
			if(fRunnableOrderFile.exists()){
				String strRunnableOrder = FileUtils.file2String(fRunnableOrderFile.getCanonicalPath());
				straRunnableOrder = strRunnableOrder.split("\n");
			}
			
			for(String strRunnableName:straRunnableOrder){
				if(strRunnableName.startsWith("#")) continue;
				llRunnableOrder.add(strRunnableName);
			}
		} catch (Exception e){
			// Any failure reading the order file is logged and whatever lines were collected
			// before it are kept.
			Logger.getLogger(TalsaRex.class.getPackage().getName()).info("No ordering specified for runnable plugins. Will start them in arbritrary order.");
			Logger.getLogger(TalsaRex.class.getPackage().getName()).fine(ExceptionUtils.createStackTraceString(e));
		}
		
		return llRunnableOrder;
	}
	
	/**
	 * Returns the directory's entry names, or null if the path cannot be listed.
	 */
	private String[] getThemes(String strThemeDirectory) {
		File fThemeDirectory = new File(strThemeDirectory);
		return fThemeDirectory.list();
	}
	
	private JMenu getThemesMenu(){
		JMenu themesMenu = new JMenu("Themes");
		
		UIManager.LookAndFeelInfo[] alnfInfos = UIManager.getInstalledLookAndFeels();
		for(UIManager.LookAndFeelInfo info:alnfInfos){
			JMenuItem lookAndFeelMenuItem = new JMenuItem(info.getName());
			// Installed look-and-feels are encoded with the "_javaInstalled_" marker so setTheme
			// can tell them apart from theme-pack files.
			lookAndFeelMenuItem.setActionCommand("changeTheme_javaInstalled_"+info.getClassName());
			lookAndFeelMenuItem.addActionListener(this);			
			themesMenu.add(lookAndFeelMenuItem);			
		}
		
		String[] straThemeList = getThemes(TalsaRexConstants.addKafkaBaseDir2RelativePath(m_strThemesDirectory));
		for(int i=0;i<straThemeList.length; i++){
			// Entries containing ".zip" anywhere in the name (any case) are listed; the menu text
			// drops the last four characters, for example "blue.zip" shows as "blue", while the
			// command keeps the full file name.
			if(straThemeList[i].toLowerCase().indexOf(".zip") != -1){
				String strMenuName = straThemeList[i].substring(0, straThemeList[i].length()-4);
				JMenuItem themeMenuItem = new JMenuItem(strMenuName);
				themeMenuItem.setActionCommand("changeTheme"+straThemeList[i]);
				themeMenuItem.addActionListener(this);
				themesMenu.add(themeMenuItem);
			}
		}
		return themesMenu;
	}

	private JMenu getWindowMenu(){
		JMenu windowMenu = new JMenu("Window");
		
		windowMenu.add(getPerspectivesMenu());
		windowMenu.addSeparator();
		windowMenu.add(getThemesMenu());
		
		return windowMenu;
	}
	
	/**
	 * Restores frame bounds, theme, tabs, their views and the selected tab from the persistence
	 * file. Returns false and applies defaults when the file or its "mainFrame" entry is absent.
	 * The load-finished message is fired on both paths.
	 */
	private boolean loadPersistentPlatform() throws Exception {
		String strConfigPath = TalsaRexConstants.addKafkaBaseDir2RelativePath("./config/kafkaPluginPersistence.conf");
		File fPersistentStateFile = new File(strConfigPath);
		
		MultiValueConfiguration persistenceConfig = new MultiValueConfiguration();
		if(fPersistentStateFile.exists())
			persistenceConfig.loadFromFile(strConfigPath);
		
		if((fPersistentStateFile.exists()==false) || (persistenceConfig.containsKey("mainFrame")==false)) {
			Logger.getLogger(TalsaRex.class.getPackage().getName()).info("no persistent data found - loading defaults");
			
			// default values
			try{
				m_strCurrentTheme = "_javaInstalled_javax.swing.plaf.nimbus.NimbusLookAndFeel";
				setTheme(m_strCurrentTheme);				
			} catch(Exception e){
				m_strCurrentTheme = "_javaInstalled_javax.swing.plaf.metal.MetalLookAndFeel";
				setTheme(m_strCurrentTheme);							
			}
			
			Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
			// Insets the frame by 50 pixels on every side; on a 1920x1080 screen it is placed at
			// (50, 50) with size 1820x980.
			m_MainFrame.setBounds(50, 50, screensize.width-100, screensize.height-100);
			
			// A fresh start gets one tab named "basic", which as index 0 cannot be deleted or
			// closed.
			createPerspective("basic");
			
			fireGlobalPlatformMessage("Platform: persistent state load finished", new Hashtable <Object, Object>());
			return false;
		}
		
		// load persistent state
		MultiValueConfiguration mainFrame = persistenceConfig.getUniqueAsConfiguration("mainFrame");

		int iX = Integer.parseInt(mainFrame.getUniqueAsString("x"));
		int iY = Integer.parseInt(mainFrame.getUniqueAsString("y"));
		int iWidth = Integer.parseInt(mainFrame.getUniqueAsString("width"));
		int iHeight = Integer.parseInt(mainFrame.getUniqueAsString("height"));
		m_MainFrame.setBounds(iX, iY, iWidth, iHeight);

		m_strCurrentTheme = mainFrame.getUniqueAsString("lookAndFeel");
		setTheme(m_strCurrentTheme);
		
		for(MultiValueConfiguration perspective:persistenceConfig.getAllAsConfiguration("perspective")){
			String strTabTitle = perspective.getUniqueAsString("title");
			JDesktopPane desktopPane = this.createPerspective(strTabTitle);
			// The new tab is selected first because showView adds frames to whichever tab is
			// selected.
			m_PlatformTabbedPane.setSelectedComponent(desktopPane);

			for(MultiValueConfiguration viewPlugin:perspective.getAllAsConfiguration("viewPlugin")){
				String strPluginClass = "";
				try{
					strPluginClass = viewPlugin.getUniqueAsString("pluginClass");
					String strTitle = viewPlugin.getUniqueAsString("title");
					String strPersistenceID = viewPlugin.getUniqueAsString("persistenceID");
					
					Class clPlugin = Class.forName(strPluginClass);
					JPanel pluginPanel = (JPanel)clPlugin.newInstance();
				
					JInternalFrame newInternalFrame = showView(strTitle, pluginPanel, strPersistenceID);

					iX = Integer.parseInt(viewPlugin.getUniqueAsString("x"));
					iY = Integer.parseInt(viewPlugin.getUniqueAsString("y"));
					iWidth = Integer.parseInt(viewPlugin.getUniqueAsString("width"));
					iHeight = Integer.parseInt(viewPlugin.getUniqueAsString("height"));
					newInternalFrame.setBounds(iX, iY, iWidth, iHeight);
					boolean bIconified = Boolean.parseBoolean(viewPlugin.getUniqueAsString("iconified"));
					newInternalFrame.setIcon(bIconified);
					
				}catch(Exception e){
					Logger.getLogger(TalsaRex.class.getPackage().getName()).warning("Exception while loading view plugin for"+strPluginClass+"\n"+ExceptionUtils.createStackTraceString(e));					
				}
			}
		}
		
		// The selected tab is restored only after all tabs exist, so the stored index refers to
		// the rebuilt tab list.
		int iSelectedPerspectiveIndex = Integer.parseInt(mainFrame.getUniqueAsString("selectedPerspectiveIndex"));
		m_PlatformTabbedPane.setSelectedIndex(iSelectedPerspectiveIndex);

		fireGlobalPlatformMessage("Platform: persistent state load finished", new Hashtable <Object, Object>());
		
		return true;
	}

	
	/**
	 * Startup order matters: reference configs are copied before any plugin starts, runnable
	 * plugins start before views are restored so their listeners get the view-opened and
	 * load-finished messages, and the persistence file is deleted after loading so it is only
	 * present again once persistPlatform writes it on close.
	 */
	void openPlatform(String strDefaultTitle) throws Exception {
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		
		Thread splashThread = new Thread(new SplashScreen(m_MainFrame, TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/splashImage.png"), 3600, false));
		splashThread.start();	

    	try {
			m_backgroundImage = ImageIO.read(new File(TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/Platform_background.png")));
		} catch (IOException e) {
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e));
		}
		
		m_MainFrame = new JFrame(strDefaultTitle);
		// The window does not close itself; PlatformWindowAdapter routes closing through
		// closePlatform so state is saved first.
		m_MainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// menu
		JMenuBar menuBar = createMenuBar();
		m_MainFrame.setJMenuBar(menuBar);

		// Main frame icon
		Image kafkaImage = (new ImageIcon(TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/Platform_Main.png"))).getImage();
		m_MainFrame.setIconImage(kafkaImage);

		// content panel
		double[][] size = {{TableLayoutConstants.FILL}, {TableLayoutConstants.FILL}};
		JPanel contentPanel = new JPanel(new TableLayout(size));
		m_MainFrame.setContentPane(contentPanel);
					
		// add tabbed pane
		m_PlatformTabbedPane = new TabbedPane();
		contentPanel.add(m_PlatformTabbedPane, "0, 0");
		
		WindowListener platformWindowListener = new PlatformWindowAdapter();
		m_MainFrame.addWindowListener(platformWindowListener);
	
		Logger.getLogger(TalsaRex.class.getPackage().getName()).info("will copy possible reference config files");
		copyReferenceConfigFiles(new File(TalsaRexConstants.addKafkaBaseDir2RelativePath("./config")));
		
		startRunnablePlugins();
		
	    loadPersistentPlatform();

	    File fProperties = new File(TalsaRexConstants.addKafkaBaseDir2RelativePath("./config/kafkaPluginPersistence.conf"));
	    fProperties.delete();
	    
	    // The splash thread is interrupted once loading ends.
	    splashThread.interrupt();
	    
	    m_TalsaRexObjectCount++;
	}

	/**
	 * Writes the same keys that loadPersistentPlatform reads: frame bounds, selected tab index and
	 * theme under "mainFrame", then one "perspective" per tab in tab order with a "viewPlugin" per
	 * frame.
	 */
	private void persistPlatform() throws Exception{
		MultiValueConfiguration persistenceConfig = new MultiValueConfiguration();

		MultiValueConfiguration mainFrame = new MultiValueConfiguration();
		persistenceConfig.add("mainFrame", mainFrame);
		mainFrame.add("x", String.valueOf(m_MainFrame.getBounds().x));
		mainFrame.add("y", String.valueOf(m_MainFrame.getBounds().y));
		mainFrame.add("width", String.valueOf(m_MainFrame.getBounds().width));
		mainFrame.add("height", String.valueOf(m_MainFrame.getBounds().height));
		mainFrame.add("selectedPerspectiveIndex", String.valueOf(m_PlatformTabbedPane.getSelectedIndex()));
		mainFrame.add("lookAndFeel", m_strCurrentTheme);
		
		for(int i=0;i<m_PlatformTabbedPane.getTabCount(); i++){
			MultiValueConfiguration perspective = new MultiValueConfiguration();
			persistenceConfig.add("perspective", perspective);
			perspective.add("title", m_PlatformTabbedPane.getTitleAt(i));
			JInternalFrame[] aInternalFrames = ((JDesktopPane)m_PlatformTabbedPane.getComponentAt(i)).getAllFrames();
			for(int z=0; z<aInternalFrames.length; z++){
				try{
					MultiValueConfiguration viewPlugin = new MultiValueConfiguration();
					perspective.add("viewPlugin", viewPlugin);

					// Only frames whose content pane implements RCPPersistentPlugin have their
					// class, title, bounds, icon state and persistence ID recorded.
					if(!(aInternalFrames[z].getContentPane() instanceof RCPPersistentPlugin)) continue;

					viewPlugin.add("pluginClass", aInternalFrames[z].getContentPane().getClass().getName());
					viewPlugin.add("title", aInternalFrames[z].getTitle());
					viewPlugin.add("x", String.valueOf(aInternalFrames[z].getBounds().x));
					viewPlugin.add("y", String.valueOf(aInternalFrames[z].getBounds().y));
					viewPlugin.add("width", String.valueOf(aInternalFrames[z].getBounds().width));
					viewPlugin.add("height", String.valueOf(aInternalFrames[z].getBounds().height));
					viewPlugin.add("iconified", String.valueOf(aInternalFrames[z].isIcon()));
					
					String strPersistenceID = ((RCPPersistentPlugin)aInternalFrames[z].getContentPane()).getPersistenceID();
					viewPlugin.add("persistenceID", strPersistenceID);
				} catch(Exception e) {
					Logger.getLogger(TalsaRex.class.getPackage().getName()).warning("Error while persisting "+
																					aInternalFrames[z].getContentPane().getClass().toString()+ ":\n" +
																					ExceptionUtils.createStackTraceString(e));
				}
			}
		}
		
		persistenceConfig.storeInFile(TalsaRexConstants.addKafkaBaseDir2RelativePath("./config/kafkaPluginPersistence.conf"));
	}
	
	public void setClosingBehaviour(boolean bExitVM) {
		m_bExitVM = bExitVM;
	}
	
	/**
	 * Names containing "_javaInstalled_" are treated as look-and-feel class names with the marker
	 * removed; any other name is loaded as a theme pack file from the themes directory. Failures
	 * are logged, and the name is stored either way, so persistPlatform saves the requested theme.
	 */
	private void setTheme(String strTheme){
		try {
			if(strTheme.contains("_javaInstalled_")){
				UIManager.setLookAndFeel(strTheme.replace("_javaInstalled_", ""));
			} else {
				SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(TalsaRexConstants.addKafkaBaseDir2RelativePath(m_strThemesDirectory+"/"+strTheme)));
				SkinLookAndFeel lnf = new SkinLookAndFeel();
				UIManager.setLookAndFeel(lnf);
			}
			SwingUtilities.updateComponentTreeUI(m_MainFrame);
		} catch (Exception e1) {
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e1));
		}
		m_strCurrentTheme = strTheme;
	}
	
	private void showAboutDialog(){
		JDialog dialog = new AboutScreen(m_MainFrame, "About..", true);
		dialog.setVisible(true);
	}
	
	private void showVersionInfo(){
		try {
			String strVersionFile = FileUtils.file2String(TalsaRexConstants.addKafkaBaseDir2RelativePath("version"));
			String strRevision = "";
			File revisionFile = new File(TalsaRexConstants.addKafkaBaseDir2RelativePath("revision"));
			if(revisionFile.exists()){
				strRevision = FileUtils.file2String(revisionFile.getAbsolutePath());
				// Drops the revision file's first line; for "header\n1234" the text becomes
				// "1234", and text without a newline is kept whole because indexOf returns -1.
				strRevision = strRevision.substring(strRevision.indexOf("\n")+1, strRevision.length());
			}
			
			JOptionPane.showMessageDialog(m_MainFrame, 
									      "<html><b>Applications version info:</b><br><br>"+strVersionFile+"\n"+strRevision, 
									      "Version", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e));
		}
	}

	/**
	 * Instantiates the class, registers it as a listener if it implements one, and runs it on a
	 * daemon thread so it does not keep the JVM alive. Returns false on any failure, including a
	 * null class name, after logging it.
	 */
	private boolean startRunnablePlugin(String strPluginClassName, String strPluginFileName){
		try {
			Class clPlugin = Class.forName(strPluginClassName);
			Runnable runnablePlugin = (Runnable)clPlugin.newInstance();
			if(runnablePlugin instanceof RCPGlobalMessageListener)
				addGlobalPlatformMessageListener((RCPGlobalMessageListener)runnablePlugin);
			Thread runnablePluginThread = new Thread(runnablePlugin);
			runnablePluginThread.setDaemon(true);
			runnablePluginThread.start();
			// Both maps use the jar file name as key, so a later start under the same name
			// replaces the earlier entry.
			m_RunnablePluginsThreads.put(strPluginFileName, runnablePluginThread);
			m_RunnablePlugins.put(strPluginFileName, runnablePlugin);
			
			Hashtable <Object, Object> hsMetadata = new Hashtable<Object, Object> ();
			hsMetadata.put("runnable", runnablePlugin);
			hsMetadata.put("thread", runnablePluginThread);
			fireGlobalPlatformMessage("Platform: runnablePlugin started", hsMetadata);	
			
			Logger.getLogger(TalsaRex.class.getPackage().getName()).info("started thread for runnable-plugin '"+strPluginClassName+"'");

		} catch (Exception e) {
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning(ExceptionUtils.createStackTraceString(e));
			return false;
		}
		return true;
	}
	
	/**
	 * Starts every .jar in the runnables directory, first those named in the order file and then
	 * the rest in listing order.
	 */
	private void startRunnablePlugins(){
		LinkedList<String> llRunnablePluginOrder = getRunnablePluginOrder();

		File pluginDirectory = new File(TalsaRexConstants.addKafkaBaseDir2RelativePath(m_strPluginDirectory+"/runnables"));
		LinkedList<String> llPluginNames2Start = new LinkedList<String>();
		for(String strPluginName:pluginDirectory.list())
			if(strPluginName.endsWith(".jar"))
				llPluginNames2Start.add(strPluginName);
		
		// validate order
		Iterator<String> itRunnablePluginOrder = llRunnablePluginOrder.iterator();
		while(itRunnablePluginOrder.hasNext()){
			String strOrderedPlugin = itRunnablePluginOrder.next();
			// Order entries with no matching jar are dropped, and each matched jar is taken off
			// the remaining list, so a repeated name is dropped on its second occurrence. For jars
			// a, b, c and order lines "c.jar", "x.jar", the start order is c, a, b.
			if(!llPluginNames2Start.contains(strOrderedPlugin)){
				itRunnablePluginOrder.remove();
				continue;
			}
			llPluginNames2Start.remove(strOrderedPlugin);				
		}
		
		// append the remaining plugins to the end of the order
		llRunnablePluginOrder.addAll(llPluginNames2Start);
		
		for(String strPluginFileName : llRunnablePluginOrder){
			// The class name is the file name without its extension, for example
			// "org.example.Worker.jar" gives "org.example.Worker".
			String strPluginClassName = strPluginFileName.substring(0, strPluginFileName.lastIndexOf("."));
			if(startRunnablePlugin(strPluginClassName, strPluginFileName)) continue;
			
			// assume, that the name of the file does not inform about the class name. load jar manifest and check for KafkaRunnable
			Logger.getLogger(TalsaRex.class.getPackage().getName()).info("class referenced in filename not found - try to load jar manifest of '"+strPluginFileName+"'");
			try {
				// The jar is opened in the runnables directory; if that fails, the plugin is logged as
				// failed and skipped.
				JarFile fPlugin = new JarFile(new File(pluginDirectory, strPluginFileName));
				// A manifest without the attribute leaves the class name null, so the next start
				// attempt fails and the warning below is logged.
				strPluginClassName = fPlugin.getManifest() == null ? null : fPlugin.getManifest().getMainAttributes().getValue("KafkaRunnable");
				fPlugin.close();
			} catch (IOException e) {
				Logger.getLogger(TalsaRex.class.getPackage().getName()).warning("failed to load runnable plugin '"+strPluginFileName+"'");
				continue;
			}
            if(startRunnablePlugin(strPluginClassName, strPluginFileName)) continue;
			Logger.getLogger(TalsaRex.class.getPackage().getName()).warning("failed to load runnable plugin '"+strPluginFileName+"'");
		}
	}
	
	private class PlatformWindowAdapter extends WindowAdapter implements Serializable
	{
		private static final long serialVersionUID = 751774604681309070L;

		/**
		 * Runs closePlatform, which saves state and then exits or disposes, before the default
		 * handling.
		 */
		public void windowClosing(WindowEvent e){
			closePlatform();
			super.windowClosing(e);
		}
	}
}
