/*
 * Declares reading and writing of a TestData value; both calls may throw any Exception.
 */
package org.talsaRex.ui.dnd;

import org.talsaRex.core.data.TestData;

public interface TestDataHandler {
	public void setTestData(TestData testData) throws Exception;
	public TestData getTestData() throws Exception;
}
