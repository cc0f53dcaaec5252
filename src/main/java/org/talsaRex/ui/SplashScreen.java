/*
 * Shows an image centred in a borderless window owned by a frame, and is meant to run as a
 * Runnable on its own thread. run loads the image, sizes and centres the window, sleeps for the
 * given number of seconds, and then hides and disposes it. Interrupting that thread closes the
 * splash the same way. When asked to, a listener on the owner also closes it as soon as the owner
 * frame opens, and dispose detaches that listener.
 */
package org.talsaRex.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JWindow;

public class SplashScreen extends JWindow implements Runnable {

	private static final long serialVersionUID = -2995305173698584891L;
	private static final Color BORDERCOLOR = Color.black;
	private static final int BORDERSIZE = 1;

	int m_iImageHeight;
	int m_iImageWidth;

	Image m_SplashImage;
	String m_strImagePath;
	Toolkit m_Toolkit = Toolkit.getDefaultToolkit();
	boolean m_bInterruptByOwnerOpened;
	int m_iInterruptDelaySeconds;
	OwnerOpenedListener m_OwnerOpenedListener = new OwnerOpenedListener();

	public SplashScreen(JFrame frame, String imagePath, int iInterruptDelaySeconds, boolean bInterruptByOwnerOpened) {
		super(frame);
		m_strImagePath = imagePath;
		m_iInterruptDelaySeconds = iInterruptDelaySeconds;
		m_bInterruptByOwnerOpened = bInterruptByOwnerOpened;

		if (bInterruptByOwnerOpened)
			frame.addWindowListener(m_OwnerOpenedListener);
	}

	/**
	 * However the splash ends, it leaves the owner frame, so the frame no longer holds it.
	 */
	public void dispose() {
		getOwner().removeWindowListener(m_OwnerOpenedListener);
		super.dispose();
	}

	public void closeSplashScreen() {
		this.setVisible(false);
		this.dispose();
	}

	private Image loadSplashImage() throws InterruptedException {

		MediaTracker tracker = new MediaTracker(this);
		Image image = m_Toolkit.getImage(m_strImagePath);

		tracker.addImage(image, 0);
		// Blocks until the image has loaded, so the width and height read next are its real size
		// rather than unknown.
		tracker.waitForAll();

		m_iImageWidth = image.getWidth(this);
		m_iImageHeight = image.getHeight(this);

		return image;
	}

	public void paint(Graphics g) {
		g.drawImage(m_SplashImage, BORDERSIZE, BORDERSIZE, m_iImageWidth, m_iImageHeight, this);
	}

	public void run() {
		try {
			m_SplashImage = loadSplashImage();
			showSplashScreen();
			// Multiplying by 1000L makes the product a long, so large delays do not overflow; a
			// delay of 0 closes the splash right after it appears.
			Thread.sleep(m_iInterruptDelaySeconds * 1000L);
			this.setVisible(false);
			this.dispose();
		} catch (InterruptedException e) {
			this.setVisible(false); // we should know that we were canceled
			this.dispose();
		}
	}

	class OwnerOpenedListener extends WindowAdapter {
		public void windowOpened(WindowEvent we) {

			System.out.println("Splash_Automatic_End");

			SplashScreen.this.setVisible(false);
			SplashScreen.this.dispose();
		}
	}

	private void showSplashScreen() {

		Dimension screenSize = m_Toolkit.getScreenSize();

		setBackground(BORDERCOLOR);

		// Translating the image width,height in a drawble bounds
		int w = m_iImageWidth + BORDERSIZE * 2;
		int h = m_iImageHeight + BORDERSIZE * 2;

		// Example: a 400x300 image gives a 402x302 window, which sits at (759, 389) on a 1920x1080
		// screen. paint draws the image at (1, 1), so the black background shows as a one-pixel
		// frame.
		int x = (screenSize.width - w) / 2;
		int y = (screenSize.height - h) / 2;

		setBounds(x, y, w, h);

		this.setVisible(true);
	}
}
