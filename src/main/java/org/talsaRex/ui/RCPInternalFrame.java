package org.talsaRex.ui;

import com.l2fprod.gui.plaf.skin.SkinTitlePane;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

import org.talsaRex.ui.dnd.InternalFrameHandler;

/**
 * 
 * This is a RCPInternalFrame which allowed to used drag n drop. 
 * That also allowed to drag an/or drop to this own internalFrame.
 * 
 *
 */
public class RCPInternalFrame extends JInternalFrame implements InternalFrameHandler {


	private static final long serialVersionUID = -1181741122420671131L;
	

	MouseListener m_DragMouseListener = new DragMouseAdapter();
	
	/**
	 * Constructor for the basic setup of the RCPInternalFrame. It has setup an transferHandler for drag and drop operations.
	 * 
	 * @param strTitle	The title for the new InternalFrame.
	 */
	public RCPInternalFrame(String strTitle) {
		super(strTitle);
		
		// The "internalFrame" property maps transfers onto getInternalFrame and setInternalFrame:
		// a drag exports this frame, and a drop is ignored.
		this.setTransferHandler(new TransferHandler("internalFrame"));
		
		//because we want to use the titlepane as our drag source
		//we have to find it and add a mouse listener 
		//so we can find mouse press events
		for (int i=0; i<getComponentCount(); i++) {
			// Needed here as well: super() runs updateUI before m_DragMouseListener is assigned,
			// so that first call adds null, which AWT ignores. Only the first matching title pane
			// gets the listener.
			if(getComponent(i) instanceof BasicInternalFrameTitlePane || getComponent(i) instanceof SkinTitlePane) {
				getComponent(i).addMouseListener(m_DragMouseListener);
				break;
			}
		}
	}
	
	
	public JInternalFrame getInternalFrame() {
		return this;
	}


	/**
	 * Dropping a frame onto another frame has no effect.
	 */
	public void setInternalFrame(JInternalFrame dropJInternalFrame) {
		/*
		 * do nothing because we have already an JinternalFrame
		 */
	}
	
	
	/**
	 * A simple MouseAdapter used to receive mouse press events 
	 * and start drag operations for copying or moving.
	 */
	public class DragMouseAdapter extends MouseAdapter implements Serializable {

		private static final long serialVersionUID = -2380715099397991383L;

		@Override
		public void mousePressed(MouseEvent e) {
			// Only a right-button press starts the drag.
			if (SwingUtilities.isRightMouseButton(e)) {
				JComponent component = RCPInternalFrame.this;
				TransferHandler handler = component.getTransferHandler();
				//start a drag n drop operation with the transferHandler of this frame
				((JComponent) e.getSource()).setTransferHandler(new TransferHandler("internalFrame"));
				handler.exportAsDrag(component, e, TransferHandler.COPY);
			}
		}
	}

	/**
	 * This updateUI is overwritten to add the drag mouse listener to the title pane again after a Look and Feel change.
	 */
	public void updateUI() {
	
		// A look-and-feel change can replace the title pane, so the listener is added again.
		super.updateUI();
		for (int i=0; i<getComponentCount(); i++) {
			if(getComponent(i) instanceof BasicInternalFrameTitlePane || getComponent(i) instanceof SkinTitlePane) {
				 getComponent(i).addMouseListener(m_DragMouseListener);
				break;
			}
		}
		
	}

}
