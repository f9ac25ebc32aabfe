/*
 * Renders a Velocity template file with each configured fragment exposed as a context variable
 * named after the fragment. The constructor sets up a file resource loader with Velocity logging
 * silenced, then loads Configuration from its default path. buildContent fills a fresh context
 * from the fragments, taking each one's "code" value and optionally wrapping it in comment
 * markers, then merges the template. cleanFragmentDelimiters removes those markers from rendered
 * text.
 */
package org.mule.core;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.mule.configuration.Configuration;

public class Engine {
	private static final Logger log = Logger.getLogger(Engine.class);
	private static final String FRAGMENT_BEGIN_DELIMITER = "<!--begin-fragment-";
	private static final String FRAGMENT_END_DELIMITER = "<!--end-fragment-";
	private static final String FRAGMENT_DELIMITER_CLOSE = "-->";
	private VelocityEngine ve = new VelocityEngine();
	private Configuration config;
	private boolean fragmentDelimitersEnabled;

	public Engine(boolean fragmentDelimitersEnabled) {
		ve.setProperty(RuntimeConstants.RESOURCE_LOADER, "file");
		ve.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
		ve.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogSystem");
		ve.init();
		log.debug("Creating Engine: fragmentDelimitersEnabled = " + fragmentDelimitersEnabled);
		setFragmentDelimitersEnabled(fragmentDelimitersEnabled);
		config = new Configuration();
	}

	public Engine() {
		this(true);
	}

	public String buildContent(String filePath) throws IOException {
		return buildOutputXML(filePath);
	}

	private String buildOutputXML(String templateFilePath) throws IOException {
		VelocityContext context = new VelocityContext();

		// The context is rebuilt on every call, so a change made through
		// setFragmentDelimitersEnabled affects the next build.
		for (String key : config.getFragments().keySet()) {
			context.put(key, createFinalFragmentForKey(key));
		}

		Template template = ve.getTemplate(templateFilePath);

		StringWriter writer = new StringWriter();

		template.merge(context, writer);

		return writer.toString();
	}

	private String createFinalFragmentForKey(String key) {
		String initialFragment = config.getFragments().get(key).get("code");
		if (fragmentDelimitersEnabled) {
			// With key db and code <x/> this gives
			// <!--begin-fragment-db--><x/><!--end-fragment-db-->.
			return FRAGMENT_BEGIN_DELIMITER + key + FRAGMENT_DELIMITER_CLOSE + initialFragment + FRAGMENT_END_DELIMITER + key + FRAGMENT_DELIMITER_CLOSE;
		}

		return initialFragment;
	}

	public String cleanFragmentDelimiters(String templateContent) {
		// The lazy .+?--> stops at the nearest -->, so each marker is removed but the code between
		// the markers stays; the delimiter text holds no regex metacharacters.
		return templateContent.replaceAll("(" + FRAGMENT_BEGIN_DELIMITER + "|" + FRAGMENT_END_DELIMITER + ").+?-->", "");
	}

	public Configuration getConfig() {
		return config;
	}

	public boolean getFragmentDelimitersEnabled() {
		return fragmentDelimitersEnabled;
	}

	public void setFragmentDelimitersEnabled(boolean fragmentDelimitersEnabled) {
		this.fragmentDelimitersEnabled = fragmentDelimitersEnabled;
	}
}
