/*
 * Shows a one-column table listing the names of the runnable plugin threads, read once when the
 * view is built. initView calls fillTable first, because fillTable creates the table that the
 * layout then wraps in a scroll pane under the title label. Nothing in this class reads the thread
 * map again, so the table is a snapshot.
 */
package org.talsaRex.ui.views;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.talsaRex.core.RCPPersistentPlugin;
import org.talsaRex.ui.TalsaRex;

public class ShowRunnablesView extends JPanel implements RCPPersistentPlugin {

	private static final long serialVersionUID = -7031202408620007977L;

	public ShowRunnablesView() {
		initView();
	}

	private void initView() {
		// This must come first: it creates m_RunnableTable, which the scroll pane below wraps. In
		// the other order the pane would get no table.
		fillTable();
		// Row 0 is a fixed 30 px for the title, and row 1 takes the rest.
		double tableLayoutSizes[][] = {/* columns */{ TableLayout.FILL },
				/* rows */{30, TableLayout.FILL} };
		setLayout(new TableLayout(tableLayoutSizes));
		add(m_TitleLabel,       "0,0, l, c");
		add(new JScrollPane(m_RunnableTable), "0,1, f, f");
		setPreferredSize(new Dimension(300, 100));
	}

	private void fillTable() {
		Vector<String> vColumnNames = new Vector<String>();
		vColumnNames.add("FileName");
		Vector<Vector<String>> vJarNameTableRows = new Vector<Vector<String>>();
		// Only the map keys are used and the Thread values are ignored; an empty map gives a
		// header with no rows.
		for (Map.Entry<String, Thread> entry : TalsaRex.getRunnablePluginThreads().entrySet()) {
			Vector<String> vJarNameTableRow = new Vector<String>();
			vJarNameTableRow.add(entry.getKey());
			vJarNameTableRows.add(vJarNameTableRow);
		}
		// The table is built on m_RunnableTableModel, so data set into the model afterwards still
		// appears in it.
		m_RunnableTable = new JTable(m_RunnableTableModel);
		m_RunnableTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		// setDataVector replaces rows and columns together; each row here is a one-element vector
		// holding one key.
		m_RunnableTableModel.setDataVector(vJarNameTableRows, vColumnNames);
	}

	public static void main(String args[]) {
		JFrame frame = new JFrame("RunnableView");
		ShowRunnablesView runnablesView = new ShowRunnablesView();
		runnablesView.setOpaque(true);
		frame.setContentPane(runnablesView);
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	@Override
	public String getPersistenceID() throws Exception {
		return "TestID";
	}
	
	@Override
	public void setPersistenceData(String strPersistenceID) throws Exception {
	}
	
	JTable m_RunnableTable;
	DefaultTableModel m_RunnableTableModel = new DefaultTableModel();
	JLabel m_TitleLabel = new JLabel("Runnable plugin threads up and running:");
}
