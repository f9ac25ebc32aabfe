package org.mule.plugin.mojo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;

/**
 * Lays a fresh copy of example/ in the folder where Surefire runs the tests, as the goals take their paths from there.
 */
public abstract class ExampleProjectTest {

	@Before
	public void copyExample() throws IOException {
		File run = new File(System.getProperty("example.run"));
		// Both system properties must be set; a missing one makes new File throw before any test
		// runs.
		FileUtils.cleanDirectory(run);
		FileUtils.copyDirectory(new File(System.getProperty("example.dir")), run);
	}

	protected static String read(String filePath) throws IOException {
		return FileUtils.readFileToString(new File(filePath), "UTF-8");
	}
}
