/*
 * Test panel that exchanges a TestData value by drag and drop through the testData bean property.
 * A mouse press starts a copy drag that calls getTestData, which shows a dialog and returns a
 * TestData with fixed text. A drop onto the panel calls setTestData, which shows the received
 * strTest. main shows the panel alone in a frame.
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
import org.talsaRex.core.data.TestData;
import org.talsaRex.ui.dnd.TestDataHandler;

public class TestView extends JPanel implements TestDataHandler, RCPPersistentPlugin {
	private static final long serialVersionUID = -7031202408620007977L;

	public TestView() {
		setPreferredSize(new Dimension(300, 100));
	    JLabel label = new JLabel("The first TestView");
	    label.setPreferredSize(new Dimension(120, 20));
	    add(label);
	    // The handler reaches getTestData and setTestData by reflection, so their names must keep
	    // matching the property name.
	    setTransferHandler(new TransferHandler("testData"));
	    MouseListener listener = new DragMouseAdapter(); 
	    addMouseListener(listener);
	  }
		  
	public static void main(String args[]) {
		JFrame frame = new JFrame("TestView");
		TestView testView = new TestView();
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
	
	@Override
	public void setTestData(TestData testData) {		
		JOptionPane.showMessageDialog(this, testData.strTest);
	}

	public TestData getTestData() {
		JOptionPane.showMessageDialog(this, "getTestData");
		TestData testData = new TestData();
		// Fixed text, so every drag from this view carries the same value.
		testData.strTest = "Quelle - Die Blumen und die Bienen";
		return testData;
	}

	public class DragMouseAdapter extends MouseAdapter {
	    public void mousePressed(MouseEvent e) {
	      // The listener is added to the panel itself, so the source is this view and the cast
	      // holds.
	      JComponent c = (JComponent) e.getSource();
	      TransferHandler handler = c.getTransferHandler();
	      // Offers copy, the one action that exportAsDrag and a property handler take.
	      handler.exportAsDrag(c, e, TransferHandler.COPY);
	    }
	}

	@Override
	public void setPersistenceData(String strPersistenceID) throws Exception {
	}
}
