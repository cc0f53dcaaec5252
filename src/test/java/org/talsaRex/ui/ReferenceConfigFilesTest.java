/*
 * Checks copyReferenceConfigFiles on a temporary config folder. Each file ending in .reference, in
 * subfolders too, yields a file without that suffix unless that file already exists, and a suffix
 * for the running OS family takes precedence over the generic reference. The OS is set through the
 * os.name property.
 */
package org.talsaRex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReferenceConfigFilesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	File write(String strPath, String strText) throws Exception {
		File file = new File(temp.getRoot(), strPath);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), strText);
		return file;
	}

	String read(String strPath) throws Exception {
		return Files.readString(new File(temp.getRoot(), strPath).toPath());
	}

	@Test
	public void missingConfigFilesAreMadeFromTheirReference() throws Exception {
		write("config/a.properties.reference", "reference a");
		write("config/sub/b.txt.reference", "reference b");
		write("config/kept.txt.reference", "reference kept");
		// An existing file is kept, not overwritten by its reference.
		write("config/kept.txt", "edited by the user");

		TalsaRex.copyReferenceConfigFiles(new File(temp.getRoot(), "config"));

		assertEquals("reference a", read("config/a.properties"));
		assertEquals("reference b", read("config/sub/b.txt"));
		assertEquals("edited by the user", read("config/kept.txt"));
	}

	@Test
	public void theReferenceOfThisOsWinsOverTheGenericOne() throws Exception {
		System.setProperty("os.name", "Linux");
		write("config/c.conf.reference", "generic");
		// On Linux the .unix reference wins over the generic one.
		write("config/c.conf.reference.unix", "unix");
		// A reference that has only a .win variant gives no file on Linux.
		write("config/d.conf.reference.win", "windows");

		TalsaRex.copyReferenceConfigFiles(new File(temp.getRoot(), "config"));

		assertEquals("unix", read("config/c.conf"));
		assertFalse(new File(temp.getRoot(), "config/d.conf").exists());
	}

	@Test
	public void anUnlistedOsTakesTheGenericReference() throws Exception {
		// setProperty returns the old value, which is put back after the copy; SunOS has no suffix
		// here, so only the generic reference applies.
		String strOsName = System.setProperty("os.name", "SunOS");
		write("config/e.conf.reference", "generic");

		TalsaRex.copyReferenceConfigFiles(new File(temp.getRoot(), "config"));

		System.setProperty("os.name", strOsName);
		assertEquals("generic", read("config/e.conf"));
	}
}
