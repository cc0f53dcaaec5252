/*
 * Stand-in for the de.dfki.inquisition library, which no registry serves: only the members the
 * platform calls.
 */
package de.dfki.inquisition.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

	public static void copyFile(File fSource, File fDestination) throws IOException {
		Files.copy(fSource.toPath(), fDestination.toPath());
	}

	public static String file2String(String strPath) throws IOException {
		return new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8);
	}
}
