package org.talsaRex.ui;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.Serializable;
import java.util.TooManyListenersException;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.TransferHandler;

import org.talsaRex.ui.dnd.InternalFrameHandler;

public class TabbedPane extends JTabbedPane implements InternalFrameHandler, Serializable{

	private static final long serialVersionUID = -589086991449815516L;
	int m_iMouseDropPositionX, m_iMouseDropPositionY;
	
	/**
	 * A drop calls setInternalFrame with the dragged frame through the "internalFrame" property.
	 */
	public TabbedPane() throws TooManyListenersException {
		//make this a dropTarget for internalFrameLevel
		this.setTransferHandler(new TransferHandler("internalFrame"));
		
		DropTargetListener dropTabbedPaneListener = new DropTabbedPaneListener();
		// setTransferHandler installed the drop target, so it is non-null here. Adding the
		// listener can throw TooManyListenersException.
		this.getDropTarget().addDropTargetListener(dropTabbedPaneListener);
	}
		
	/**
	 * Returns a new blank frame on every call. Dragging from this pane exports no real view.
	 */
	public JInternalFrame getInternalFrame() {
		//our TabbedPane has no JinternalFrame so we create a empty default one
		return new JInternalFrame("default");
	}

	public void setInternalFrame(JInternalFrame internalFrame) {
		// Uses the last position recorded by dragOver. Returns -1 when the drop is not over a tab.
		int iGoalTabIndex = this.indexAtLocation(m_iMouseDropPositionX, m_iMouseDropPositionY);
		if(iGoalTabIndex == -1) {
			//nothing to do here, if not dropped onto a tab 
			return;
		} else {
			//here the moving has to happen
			 TalsaRex.moveView(internalFrame, iGoalTabIndex);
		}
	}
	
	public class DropTabbedPaneListener implements DropTargetListener {
		public DropTabbedPaneListener() {}
		public void dragEnter(DropTargetDragEvent dtde) {}
		public void dragExit(DropTargetEvent dte) {}
		/**
		 * Fires repeatedly during a drag, so the last position before the drop is kept.
		 */
		public void dragOver(DropTargetDragEvent dtde) { 
			//we need to save the mouse position for later use
			//(when dropping the component) on the tabbedPane 
			m_iMouseDropPositionX = dtde.getLocation().x;
			m_iMouseDropPositionY = dtde.getLocation().y;
		}
		public void drop(DropTargetDropEvent dtde) {}
		public void dropActionChanged(DropTargetDragEvent dtde) {}
	}

}
