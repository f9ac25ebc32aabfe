/*
 * Maven goal that removes the begin and end fragment markers from each .xml file directly inside
 * ./src/main/app and writes the result back to the same file. Each regular .xml file is read with
 * TemplateReader, passed through the Engine's marker regex and rewritten with TemplateWriter. A
 * missing folder fails the goal, and any read or write error stops the run.
 */
package org.mule.plugin.mojo;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.mule.core.Engine;
import org.mule.reader.TemplateReader;
import org.mule.writer.TemplateWriter;

/**
 * Removes the fragment delimiters from each XML config file of the app.
 *
 * @goal cleanFragmentDelimiters
 */
public class CleanFragmentDelimitersMojo extends AbstractMojo {
	private static final String CONFIG_FILES_PATH = "./src/main/app/";
	
	private static final String CONFIG_FILES_EXTENSION = ".xml";

	private Engine engine;

	public void execute() throws MojoExecutionException {
		getLog().info("About to clean fragment delimiters from template...");
		// The Engine also loads the fragments configuration, so this goal fails if that file
		// cannot be parsed, even though no fragment is used here.
		engine = new Engine();
		
		File dir = new File(CONFIG_FILES_PATH);
		File[] listOfFiles = dir.listFiles();
		if (listOfFiles == null) {
			throw new MojoExecutionException("Directory " + CONFIG_FILES_PATH + " was not found");
		}

		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(CONFIG_FILES_EXTENSION)) {
				cleanFragmentFromXML(listOfFiles[i].toString());				
			}
		}
	}

	private void cleanFragmentFromXML(String xmlFilePath) {
		try {
			//Read file (contains the fragment delimiters)
			String templateContent = TemplateReader.readContentFrom(xmlFilePath);
			
			// Null, empty or whitespace-only content is left unwritten.
			if(StringUtils.isNotBlank(templateContent)) {
				getLog().info("Cleaning fragments on XML " + xmlFilePath);
				TemplateWriter.writeContentTo(engine.cleanFragmentDelimiters(templateContent), xmlFilePath);
				getLog().info("Fragments cleaned for XML " + xmlFilePath);
			} else {
				getLog().info("XML " + xmlFilePath + " was not found");
			}
		} catch (Exception e) {
			getLog().error(e);
			throw new RuntimeException("There has been an error writing cleaning " + xmlFilePath, e);
		}
	}

	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

}
