/*
 * Keeps the base directory, held in the system property kafka.baseDirectory, against which
 * relative resource paths are resolved. The static initializer sets a default under the user's
 * home directory unless the property is already set. setKafkaBaseDirectory replaces that value,
 * and addKafkaBaseDir2RelativePath prefixes it onto relative paths.
 */
package org.talsaRex.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

public class TalsaRexConstants {

	static {
		String strUserWorkingDir = System.getProperty("user.dir");
		
		try {
			strUserWorkingDir = new File(strUserWorkingDir).getCanonicalPath();
		} catch (Exception e) {
			strUserWorkingDir = new File(strUserWorkingDir).getAbsolutePath();
		}
		
		// Colons, as in a drive letter, become slashes so the working directory can be nested
		// under the home directory; for example C:\work becomes /C/\work.
		strUserWorkingDir = strUserWorkingDir.replaceAll(":", "/");
		if(!strUserWorkingDir.startsWith("/")) {
			strUserWorkingDir = "/" + strUserWorkingDir;
		}
		
		String strUserHomeDir  = System.getProperty("user.home");
		
		String strKafkaDir = strUserHomeDir + "/.kafka" + strUserWorkingDir;
		
		// A property supplied at startup wins over the derived default.
		if(System.getProperty("kafka.baseDirectory") == null) {
			System.setProperty("kafka.baseDirectory", strKafkaDir);
		}
	}

	
	
	
	/**
	 * Stores the absolute form of the new path and returns the previous base directory.
	 */
	public static String setKafkaBaseDirectory(String strNewBasePath) {
		String strOldPath = System.getProperty("kafka.baseDirectory");
		File fNewFile = new File(strNewBasePath);
		
		System.setProperty("kafka.baseDirectory", fNewFile.getAbsolutePath());
		
		return strOldPath;
	}
	
	
	
	
	
	/**
	 * A string that the File(URI) constructor accepts, or that is already an absolute path, is
	 * returned unchanged. Otherwise it is appended to the base directory and resolved to a
	 * canonical path, e.g. ./resource/infoImage.png with base /home/u/.kafka/work gives
	 * /home/u/.kafka/work/resource/infoImage.png.
	 */
	public static String addKafkaBaseDir2RelativePath(String strPath) {
		URI pathUri = null;
		File fFile;
		
		try {
			pathUri = new URI(strPath);
			fFile = new File(pathUri);
		} catch (Exception e) {
			try {
				fFile = new File(strPath);
				pathUri = null;
			} catch (Exception e2) {
				return strPath;
			}
		}
		
		if(fFile.isAbsolute()) {
			return strPath;
		}
		
		StringBuilder strbNewPath = new StringBuilder();
		strbNewPath.append(System.getProperty("kafka.baseDirectory")).append("/").append(fFile.getPath());
		File fNewAbsoluteFile = new File(strbNewPath.toString());
		
		try {
			if(pathUri == null) {
				return fNewAbsoluteFile.getCanonicalPath();
			} else {
				return fNewAbsoluteFile.toURI().toString();
			}
		} catch (IOException e) {
			// If canonical resolution fails, the uncanonicalized absolute path is returned instead
			// of an error.
			Logger.getLogger(TalsaRexConstants.class.getPackage().getName()).warning("Error during the creation of an canonical path for '" + strPath +"' Will return the absolute path." + e.getMessage());
			return fNewAbsoluteFile.getAbsolutePath();
		}
	}
	
}
