/*
 * Maven goal that reports which configured fragments already appear word for word in the app's XML
 * files. It reads an artifactId from ./pom.xml and loads fragments through a default Engine. Then,
 * for each regular .xml file directly inside ./src/main/app, it logs one line per fragment whose
 * trimmed code occurs in the file text. Nothing is written, and a read error on any file stops the
 * run.
 */
package org.mule.plugin.mojo;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.mule.core.Engine;
import org.mule.reader.TemplateReader;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Names the fragments whose code stands in the XML config files of the app.
 *
 * @goal suggestFragment
 */
public class SuggestFragmentMojo extends AbstractMojo {
	private static final String CONFIG_FILES_PATH = "./src/main/app/";
	
	private static final String CONFIG_FILES_EXTENSION = ".xml";
	private static final String ARTIFACT_ID_TAG = "artifactId";
	private static final String POM_FILE_PATH = "./pom.xml";

	private Engine engine;

	public void execute() throws MojoExecutionException {
		getLog().info("Searching for suggested fragments...");
		engine = new Engine();
		String artifactId = parseArtifactId(POM_FILE_PATH);
		
		File dir = new File(CONFIG_FILES_PATH);
		File[] listOfFiles = dir.listFiles();
		if (listOfFiles == null) {
			throw new MojoExecutionException("Directory " + CONFIG_FILES_PATH + " was not found");
		}

		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(CONFIG_FILES_EXTENSION)) {
				suggestFragments(listOfFiles[i].toString(), artifactId);				
			}
		}
	}

	private void suggestFragments(String templateFilePath, String artifactId) {
		try {
			String templateContent = TemplateReader.readContentFrom(templateFilePath);

			for (Map.Entry<String, Map<String, String>> fragment : engine.getConfig().getFragments().entrySet()) {
				// Only the fragment code is trimmed, so its outer whitespace is ignored but inner
				// spacing and line breaks must match the file exactly; a fragment without a code
				// entry throws here and stops the run.
				if (templateContent.contains(fragment.getValue().get("code").trim())) {
					getLog().info(artifactId + ": fragment " + fragment.getKey() + " can replace code in " + templateFilePath);
				}
			}
		} catch (Exception e) {
			getLog().error(e);
			throw new RuntimeException("There has been an error reading " + templateFilePath, e);
		}
	}
	
	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	// Returns the first artifactId containing "template-", otherwise the last one found
	private static String parseArtifactId(String pomFilePath) {
		// Stays null when the pom has no artifactId or cannot be parsed; log lines then show the
		// text null.
		String artifactId = null;

		try {

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE in the pom makes parsing throw, which leads to the null result.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document pomDoc = docBuilder.parse(pomFilePath);

			NodeList artifactIdNodeList = pomDoc.getElementsByTagName(ARTIFACT_ID_TAG);			

			// Matches artifactId elements at any depth in document order, so dependency and plugin
			// entries count too.
			for (int i = 0; i < artifactIdNodeList.getLength(); i++) {
				artifactId = artifactIdNodeList.item(i).getTextContent();
				if(artifactId.contains("template-"))
					return artifactId;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return artifactId;
	}

}
