/*
 * Reads a whole file, named by its path, into one string decoded as UTF-8.
 */
package org.mule.reader;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TemplateReader {

	public static String readContentFrom(String filePath) throws IOException {
		return FileUtils.readFileToString(new File(filePath), "UTF-8");
	}
}
