/*
 * Reads an XML file of named fragments into a map that is built once, in the constructor. Every
 * fragment element anywhere in the document becomes one entry, keyed by its name attribute. Each
 * entry holds a map from the tag name of each child element of the fragment to that child's text
 * content. Callers then read the result through getFragments.
 */
package org.mule.configuration.parser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FragmentsConfigurationParser {
	private static final String FRAGMENT_TAG = "fragment";
	private static final String FRAGMENT_NAME_ATTRIBUTE = "name";
	/**
	 * Maps each fragment name to its fields; only the constructor fills it.
	 */
	private final Map<String, Map<String, String>> fragments = new HashMap<String, Map<String, String>>();

	public FragmentsConfigurationParser(String fileName) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Rejects any DOCTYPE declaration, so a file that carries one fails to parse with an
		// exception instead of being read.
		docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document fragmentsDoc = docFactory.newDocumentBuilder().parse(new File(fileName));

		NodeList fragmentNodeList = fragmentsDoc.getElementsByTagName(FRAGMENT_TAG);

		for (int i = 0; i < fragmentNodeList.getLength(); i++) {
			// Each child element of a fragment is one of its fields: its name to its text
			Map<String, String> fields = new HashMap<String, String>();
			NodeList fieldNodeList = fragmentNodeList.item(i).getChildNodes();
			for (int j = 0; j < fieldNodeList.getLength(); j++) {
				if (fieldNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
					fields.put(fieldNodeList.item(j).getNodeName(), fieldNodeList.item(j).getTextContent());
				}
			}
			// A later fragment with the same name replaces the earlier one, just as a repeated
			// child tag keeps only its last text.
			fragments.put(((Element) fragmentNodeList.item(i)).getAttribute(FRAGMENT_NAME_ATTRIBUTE), fields);
		}
	}

	/**
	 * Hands out the map itself, so a caller's change is seen by everyone holding this parser.
	 */
	public Map<String, Map<String, String>> getFragments() {
		return fragments;
	}
}
