/*
 * Loads fragment definitions from an XML file through FragmentsConfigurationParser and holds them
 * as a map from fragment name to a map of named values. The constructor parses the file first,
 * then copies every parser entry into its own map, so the map is complete once construction
 * returns.
 */
package org.mule.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.mule.configuration.parser.FragmentsConfigurationParser;

public class Configuration {
	private static final String DEFAULT_CONFIGURATION_FILE_NAME = "." + File.separator + "fragments" + File.separator + "fragments.xml";
	/**
	 * Handed out by reference from getFragments, so callers see and can change this same map.
	 */
	private final Map<String, Map<String, String>> fragments = new HashMap<String, Map<String, String>>();
	private FragmentsConfigurationParser defaultFragmentsConfigurationParser;

	public Configuration() {
		this(DEFAULT_CONFIGURATION_FILE_NAME);
	}

	public Configuration(String defaultConfigurationFileName) {
		try {
			defaultFragmentsConfigurationParser = new FragmentsConfigurationParser(defaultConfigurationFileName);
		} catch (Exception e) {
			throw new RuntimeException("There has been an error parsing the configuration file: " + e.getMessage());
		}
		initialise();
	}

	public Map<String, Map<String, String>> getFragments() {
		return fragments;
	}

	private void initialise() {
		populateFragments();
	}

	private void populateFragments() {
		for (String key : defaultFragmentsConfigurationParser.getFragments().keySet()) {
			fragments.put(key, defaultFragmentsConfigurationParser.getFragments().get(key));
		}
	}
}
