/*
 * Declares a readable and settable JInternalFrame; either call may throw any Exception.
 */
package org.talsaRex.ui.dnd;

import javax.swing.JInternalFrame;

public interface InternalFrameHandler {
	public void setInternalFrame(JInternalFrame internalFrame) throws Exception;
	public JInternalFrame getInternalFrame() throws Exception;
}
