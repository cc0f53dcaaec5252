package org.talsaRex.core;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * This class contains all the constants that will be used in the whole RCP application.
 * It contains the "base directory of the RCP". 
 * All the others directory of resources should be find relatively to this base. 
 */

public class TalsaRexConstants {

    
    /**
     * Use the working directory as base directory if none was set.
     */
	static 
	{
		// Runs once when the class loads. A base directory already given, for example with
		// -Dkafka.baseDirectory, is kept, and only a missing one falls back to the working
		// directory.
		if (System.getProperty("kafka.baseDirectory") == null)
			System.setProperty("kafka.baseDirectory", System.getProperty("user.dir"));
	}
	
    /**
     * Change the base directory where all other path of the system have to be found.
     * @param strNewBasePath the new path to use as base.
     * @return the previous base directory
     */
	public static String setKafkaBaseDirectory(String strNewBasePath)
	{
		String strOldPath=System.getProperty("kafka.baseDirectory");
		File fNewFile=new File(strNewBasePath);
		// The path is stored as absolute, so later lookups do not depend on the working directory
		// at lookup time.
		System.setProperty("kafka.baseDirectory", fNewFile.getAbsolutePath());
		
		return(strOldPath);
	}	

    /**
     * Add the root path of the platform to a relative path to get an absolute one.
     * The given path stay unchanged if it is already an absolute one.
     * @param strPath of which to add the root path to get an absolute one.
     */        
    public static String addKafkaBaseDir2RelativePath(String strPath)
	{
		File fFile=new File(strPath);

		if (fFile.isAbsolute())
			return(strPath);

		StringBuilder strbNewPath=new StringBuilder();
		// For example, base "/opt/kafka" and "config/logging.properties" give
		// "/opt/kafka/config/logging.properties". java.io.File also accepts "/" as a separator on
		// Windows.
		strbNewPath.append(System.getProperty("kafka.baseDirectory")).append("/").append(fFile.getPath());
		
		try
		{
		    // The canonical form resolves "." and "..", so the same file always maps to one
		    // string.
		    return(new File(strbNewPath.toString()).getCanonicalPath());
		}catch (IOException e)
		{
		    Logger.getLogger(TalsaRexConstants.class.getPackage().getName()).warning("Error during the creation of an canonical path for '" + strPath + "' Will return the absolute path." + e.getMessage());
		    // This fallback is absolute but not normalized.
		    return(new File(strbNewPath.toString()).getAbsolutePath());
		}		
	}
}
