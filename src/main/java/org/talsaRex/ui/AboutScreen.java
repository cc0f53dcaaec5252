/*
 * Shows a dialog with an image and a text loaded from the resource folder under the Kafka base
 * directory, plus an OK button that hides it. The constructor loads the image, recording its size,
 * and the text before init builds a table layout from them and centres the dialog over its owner.
 * The main method shows the dialog modally and exits once it is closed.
 */
package org.talsaRex.ui;

import de.dfki.inquisition.file.FileUtils;

import info.clearthought.layout.TableLayout;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.talsaRex.core.TalsaRexConstants;

public class AboutScreen extends JDialog implements ActionListener {
	
	
	private static final long serialVersionUID = -6073578660291484144L;

	
	
	public static void main(String[] args) {
		
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		JDialog platformInfoScreen = new AboutScreen(new JFrame(""), "info", true);
		platformInfoScreen.setVisible(true);
		
		System.exit(0);
	}

	
	
	int m_iImageHeight, m_iImageWidth;
	Image m_InfoImage; 
	JLabel m_InfoImageLabel = new JLabel();
	JLabel m_InfoTextLabel = new JLabel();
	JPanel m_mainPanel = new JPanel();
	JButton m_OkButton = new JButton("OK");
	String m_strInfoText;
	Toolkit m_Toolkit;
	Window m_ownerWindow;
	
	
	/**
	 * Order matters: the toolkit must be set before loadInfoImage uses it, and both loads must
	 * finish before init reads the image size and text.
	 */
	public AboutScreen(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		
		m_ownerWindow = owner;
		m_Toolkit = Toolkit.getDefaultToolkit();
		m_InfoImage = loadInfoImage();
		m_strInfoText = loadInfoText();
		init();
	}
	
	
	
	/**
	 * Only the OK button's command is handled; the dialog is disabled and hidden rather than
	 * disposed.
	 */
	public void actionPerformed(ActionEvent e) {
		String strActionCommand = e.getActionCommand();
		
		if (strActionCommand.equals("okButton")) {
			setEnabled(false);
			setVisible(false);
		}
		
	}

	
	
	private void init() {
		m_InfoImageLabel.setIcon(new ImageIcon(m_InfoImage));
		m_InfoTextLabel.setText(m_strInfoText);
		m_OkButton.setActionCommand("okButton");
		m_OkButton.addActionListener(this);
				
		// Columns are image width plus 20, the text's preferred width, and a 10 margin; rows are
		// image height plus 20, 20 for the button, and a 10 margin.
		double[][] tableLayoutSizes = { 
				{ this.m_iImageWidth + 20, m_InfoTextLabel.getPreferredSize().width, 10 }, 
				{ this.m_iImageHeight + 20, 20, 10 } };
				
		m_mainPanel.setLayout(new TableLayout(tableLayoutSizes));
		
		m_mainPanel.add(m_InfoImageLabel, "0,0, c, c");
		m_mainPanel.add(m_InfoTextLabel, "1,0, l, c");
		m_mainPanel.add(m_OkButton, "1,1, r, c");
		
		m_mainPanel.setOpaque(true); 
		this.setContentPane(m_mainPanel);
		this.setResizable(false);
		
		int iWidth = m_mainPanel.getPreferredSize().width;
		int iHeight = m_mainPanel.getPreferredSize().height;
		// For example, an owner at x=100 with width 800 and a dialog 400 wide gives 100 + 400 -
		// 200 = 300.
		int iX = m_ownerWindow.getBounds().x + (m_ownerWindow.getBounds().width / 2) - (iWidth / 2); // to = position + (dimension / 2) - (toSize / 2)
		int iY = m_ownerWindow.getBounds().y + (m_ownerWindow.getBounds().height / 2) - (iHeight / 2);
		
		this.setBounds(iX, iY, iWidth, iHeight);
		this.pack();
	}



	private Image loadInfoImage() {
		MediaTracker tracker = new MediaTracker(this);
		Image image = m_Toolkit.getImage(TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/infoImage.png"));
		tracker.addImage(image, 0);
		
		// Waiting on the tracker makes loading synchronous, so the width and height read below are
		// real sizes rather than -1 for a still-loading image.
		try {
			 tracker.waitForAll();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		m_iImageWidth = image.getWidth(this);
		m_iImageHeight = image.getHeight(this);
		
		return image;
	}
	
	
	private String loadInfoText() {
		String strInfoText = "InfoText";
		
		try {
			// Any read failure aborts construction; the InfoText default is used only as an
			// initial value.
			strInfoText = FileUtils.file2String(TalsaRexConstants.addKafkaBaseDir2RelativePath("./resource/infoText.txt"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return strInfoText;
	}
	

}
