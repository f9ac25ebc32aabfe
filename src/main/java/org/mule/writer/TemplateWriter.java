/*
 * Writes a string to a path as UTF-8, replacing whatever that file held before.
 */
package org.mule.writer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TemplateWriter {

	public static void writeContentTo(String content, String filePath) throws IOException {
		FileUtils.writeStringToFile(new File(filePath), content, "UTF-8");
	}
}
