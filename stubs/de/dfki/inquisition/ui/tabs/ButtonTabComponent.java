/*
 * Stand-in for the de.dfki.inquisition library, which no registry serves: only the members the
 * platform calls. A tab component showing the tab's title and a close button.
 */
package de.dfki.inquisition.ui.tabs;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public abstract class ButtonTabComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	public ButtonTabComponent(final JTabbedPane pane, String strToolTip, Icon icon) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);

		add(new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getText() {
				int iTabIndex = pane.indexOfTabComponent(ButtonTabComponent.this);
				return iTabIndex == -1 ? "" : pane.getTitleAt(iTabIndex);
			}
		});

		JButton closeButton = icon == null ? new JButton("x") : new JButton(icon);
		closeButton.setToolTipText(strToolTip);
		closeButton.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		closeButton.setContentAreaFilled(false);
		closeButton.setFocusable(false);
		closeButton.addActionListener(e -> buttonClickedAction());
		add(closeButton);
	}

	public abstract void buttonClickedAction();
}
