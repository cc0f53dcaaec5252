/*
 * Checks how relative paths are resolved against the base directory, first against the one given
 * by the kafka.baseDirectory property and then against one set while running.
 */
package org.talsaRex.core;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class TalsaRexConstantsTest {
	static {
		// as -Dkafka.baseDirectory given at start, before the class is loaded
		System.setProperty("kafka.baseDirectory", "/opt/given");
	}

	@Test
	public void relativePathsResolveAgainstTheBaseDir() {
		// The leading ./ is dropped when the path is joined to the base dir.
		assertEquals("/opt/given/config/logging.properties", TalsaRexConstants.addKafkaBaseDir2RelativePath("./config/logging.properties"));
		// An absolute path comes back unchanged.
		assertEquals("/etc/x.conf", TalsaRexConstants.addKafkaBaseDir2RelativePath("/etc/x.conf"));

		// setKafkaBaseDirectory returns the base dir it replaces, which here is the one from the
		// property.
		assertEquals("/opt/given", TalsaRexConstants.setKafkaBaseDirectory("base"));
		// A relative new base is made absolute against the working directory.
		assertEquals(new File("base/version").getAbsolutePath(), TalsaRexConstants.addKafkaBaseDir2RelativePath("version"));
	}
}
