/*
 * Callback that receives a named platform message with an accompanying data table.
 */
package org.talsaRex.core;

import java.util.Hashtable;

public interface RCPGlobalMessageListener {
	public void getGlobalPlatformMessage(String strMessage, Hashtable<Object, Object> htData);
}
