/*
 * Lets a plugin name its persistence key and receive saved state as text.
 */
package org.talsaRex.core;

public interface RCPPersistentPlugin {
	
	public String getPersistenceID() throws Exception;
	public void setPersistenceData(String strPersistenceData) throws Exception;
	
}
