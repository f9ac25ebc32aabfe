/*
 * Maven goal that seeds ./templates with a copy of each .xml file directly inside ./src/main/app,
 * named with .template in place of .xml. It checks that the app folder exists, makes sure the
 * templates folder exists, then copies each regular .xml file with its file attributes. Existing
 * templates are never overwritten, so edited templates survive reruns; any other I/O error stops
 * the run with a RuntimeException.
 */
package org.mule.plugin.mojo;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * Creates the template of each XML config file of the app that has none yet.
 *
 * @goal initTemplates
 */
public class InitTemplatesMojo extends AbstractMojo {
	private static final String CONFIG_FILES_PATH = "." + File.separator + "src" + File.separator + 
			"main" + File.separator + 
			"app" + 
			File.separator;
	
	private static final String CONFIG_FILES_EXTENSION = ".xml";
	private static final String TEMPLATES_PATH = "." + File.separator + "templates" + File.separator;
	private static final String TEMPLATES_EXTENSION = ".template";

	public void execute() throws MojoExecutionException {
		getLog().info("About to initialize missing templates...");
		
		File dir = new File(CONFIG_FILES_PATH);
		File[] listOfFiles = dir.listFiles();
		if (listOfFiles == null) {
			throw new MojoExecutionException("Directory " + CONFIG_FILES_PATH + " was not found");
		}
		
		//Create sub-folder only if doesn't exist yet
		createTemplatesFolder(new File(TEMPLATES_PATH));

		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(CONFIG_FILES_EXTENSION)) {
				// Same mapping as applyFragments: flow.xml in the app folder becomes flow.template
				// in ./templates.
				initTemplate(listOfFiles[i].toString().replace(CONFIG_FILES_PATH, TEMPLATES_PATH).replace(CONFIG_FILES_EXTENSION, TEMPLATES_EXTENSION), listOfFiles[i].toString());				
			}
		}
		
		getLog().info("Templates have been initialized");
	}

	private void createTemplatesFolder(File templatesPath) {
		try {
			// forceMkdir also creates missing parent folders and does nothing if the folder
			// already exists; it fails if a plain file has that name.
			FileUtils.forceMkdir(templatesPath);
		} catch (IOException e) {
			throw new RuntimeException("There has been an error writing templates folder ", e);
		}
		
	}

	private void initTemplate(String templateFilePath, String xmlFilePath) {
		try {			
			getLog().info("Initializing template " + templateFilePath + " from XML " + xmlFilePath);
			
			// Without REPLACE_EXISTING the copy throws FileAlreadyExistsException for an existing
			// target, and the first catch turns that into a skip.
			Files.copy(Paths.get(xmlFilePath), Paths.get(templateFilePath), StandardCopyOption.COPY_ATTRIBUTES);
			
			getLog().info("Template " + templateFilePath + " has been written");
		} catch(FileAlreadyExistsException e) {
			//Skip
			getLog().info("Template " + templateFilePath + " already exists. Skipping...");
		} catch (IOException e) {
			getLog().error(e);
			throw new RuntimeException("There has been an error writing template " + templateFilePath, e);
		}
	}
	

}
