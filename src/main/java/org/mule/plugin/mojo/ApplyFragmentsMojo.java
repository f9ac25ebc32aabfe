/*
 * Maven goal that rewrites each .xml file directly inside ./src/main/app from the matching
 * .template file in ./templates. It creates an Engine with delimiters on unless
 * skipFragmentDelimiters is set, and lists the app folder. For each regular .xml file it renders
 * the template and overwrites the XML through TemplateWriter. A missing app folder fails the goal,
 * and a failure on one file stops the run with a RuntimeException, leaving files already written
 * as they are.
 */
package org.mule.plugin.mojo;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.mule.core.Engine;
import org.mule.writer.TemplateWriter;

/**
 * Rebuilds each XML config file of the app from its template, with the fragments in place of their names.
 *
 * @goal applyFragments
 */
public class ApplyFragmentsMojo extends AbstractMojo {
	private static final String CONFIG_FILES_PATH = "." + File.separator + "src" + File.separator + 
			"main" + File.separator + 
			"app" + 
			File.separator;
	
	private static final String CONFIG_FILES_EXTENSION = ".xml";
	private static final String TEMPLATES_PATH = "." + File.separator + "templates" + File.separator;
	private static final String TEMPLATES_EXTENSION = ".template";

	private Engine engine;
	
	/**
	 * @parameter property="skipFragmentDelimiters" default-value="false"
	 */
    private boolean skipFragmentDelimiters;

	public void execute() throws MojoExecutionException {
		getLog().info("About to build final template...");
		getLog().info("skipFragmentDelimiters=" + skipFragmentDelimiters);
		// A new Engine is built on every run, replacing any Engine passed to setEngine.
		engine = new Engine(!skipFragmentDelimiters);
		
		File dir = new File(CONFIG_FILES_PATH);
		File[] listOfFiles = dir.listFiles();
		if (listOfFiles == null) {
			throw new MojoExecutionException("Directory " + CONFIG_FILES_PATH + " was not found");
		}

		for (int i = 0; i < listOfFiles.length; i++) {
			// Example: ./src/main/app/flow.xml maps to ./templates/flow.template; replace swaps
			// every occurrence, so a.xml.xml would map to a.template.template.
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(CONFIG_FILES_EXTENSION)) {
				// Each XML config file is rebuilt from its matching template
				applyFragmentToXML(listOfFiles[i].toString().replace(CONFIG_FILES_PATH, TEMPLATES_PATH).replace(CONFIG_FILES_EXTENSION, TEMPLATES_EXTENSION), listOfFiles[i].toString());				
			}
		}
		
		getLog().info("Template has been generated");
	}

	private void applyFragmentToXML(String templateFilePath, String xmlFilePath) {
		try {
			String templateContent = engine.buildContent(templateFilePath);
			getLog().info("Applying template " + templateFilePath + " on XML " + xmlFilePath);
			TemplateWriter.writeContentTo(templateContent, xmlFilePath);
			getLog().info("XML " + xmlFilePath + " has been written");
		} catch (Exception e) {
			getLog().error(e);
			throw new RuntimeException("There has been an error writing XML " + xmlFilePath, e);
		}
	}
	
	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}
	
	public Boolean getSkipFragmentDelimiters() {
		return skipFragmentDelimiters;
	}

	/**
	 * Passing null throws NullPointerException when the value is unboxed into the boolean field.
	 */
	public void setSkipFragmentDelimiters(Boolean skipFragmentDelimiters) {
		this.skipFragmentDelimiters = skipFragmentDelimiters;
	}

}
