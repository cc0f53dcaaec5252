/*
 * Drag-and-drop test panel: a mouse press on it starts a copy drag whose data comes from the
 * dragData bean property. Swing's property-based TransferHandler calls getDragData when a drag is
 * exported and setDragData when data is dropped here. Both show a dialog, and main shows the panel
 * alone in a frame.
 */
package org.talsaRex.ui.views;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

import org.talsaRex.core.RCPPersistentPlugin;

public class DragDropTestView extends JPanel implements RCPPersistentPlugin {
	private static final long serialVersionUID = 3047107599057092848L;

	public DragDropTestView() {
		setPreferredSize(new Dimension(300, 100));
	    JLabel label = new JLabel("Drag&Drop TestView");
	    label.setPreferredSize(new Dimension(130, 20));
	    add(label);
	    // The property handler finds getDragData and setDragData by reflection, so renaming either
	    // breaks the transfer.
	    setTransferHandler(new TransferHandler("dragData"));
	    MouseListener listener = new DragMouseAdapter(); 
	    addMouseListener(listener);
	  }
		  
	public static void main(String args[]) {
		JFrame frame = new JFrame("DragDropTestView");
		DragDropTestView testView = new DragDropTestView();
		testView.setOpaque(true);
		frame.setContentPane(testView);
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	@Override
	public String getPersistenceID() throws Exception {
		return "TestID";
	}
	
	public Object getDragData() {
		// The dialog appears at each export; the returned Object carries no content of its own.
		JOptionPane.showMessageDialog(this, "Drag initiiert");
		return new Object();
	}
	
	@Override
	public void setPersistenceData(String strPersistenceID) throws Exception {
	}
		
	public void setDragData(Object oDragData) {
		// Shows the class and text of whatever value arrives through the dragData property.
		JOptionPane.showMessageDialog(this, oDragData.getClass().toString() + "\n" + oDragData.toString(),
				"Empfangene Daten", JOptionPane.INFORMATION_MESSAGE);
	}

	public class DragMouseAdapter extends MouseAdapter {
	    public void mousePressed(MouseEvent e) {
	      JComponent c = (JComponent) e.getSource();
	      TransferHandler handler = c.getTransferHandler();
	      // Each press starts a copy drag with the pressed component's own handler; the cast needs
	      // the source to be a JComponent.
	      handler.exportAsDrag(c, e, TransferHandler.COPY);
	    }
	}

}
