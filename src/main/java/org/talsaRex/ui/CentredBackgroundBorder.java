package org.talsaRex.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

/**
 * Paints an image centred in the component it borders, under the component's children; it takes
 * no room of its own.
 */
public class CentredBackgroundBorder implements Border {
	BufferedImage m_image;

	/**
	 * The image must not be null, because paintBorder reads its size on every paint.
	 */
	public CentredBackgroundBorder(BufferedImage image) {
		m_image = image;
	}

	public void paintBorder(Component component, Graphics g, int iX, int iY, int iWidth, int iHeight) {
		// An image larger than the component gets a negative offset and is cropped equally on both
		// sides. For example, an image 300 wide in a component 200 wide is drawn at x - 50.
		g.drawImage(m_image, iX + (iWidth - m_image.getWidth()) / 2, iY + (iHeight - m_image.getHeight()) / 2, null);
	}

	public Insets getBorderInsets(Component component) {
		return new Insets(0, 0, 0, 0);
	}

	public boolean isBorderOpaque() {
		return false;
	}
}
