/*
 * Serializable sample data with fixed values, whose string form is its text field.
 */
package org.talsaRex.core.data;

import java.io.Serializable;

public class TestData implements Serializable {

	private static final long serialVersionUID = -5229827187635431566L;
	public int iTest = 5;
	public String strTest = "Die Blumen und die Bienen";
	
	public String toString() {
		return strTest;
	}
}
