/*
 * Loads and saves XML files as DOM documents. Any failure while parsing or transforming becomes a
 * RuntimeException that names the file path and keeps the original exception as its cause, so
 * callers need no throws clauses.
 */
package org.mule.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtil {

    public static Document getDocument(String filePath) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE declaration in the file makes parsing fail, and that failure surfaces as
            // the wrapped RuntimeException.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return docFactory.newDocumentBuilder().parse(new File(filePath));
        } catch (Exception e) {
            throw new RuntimeException("There has been an error reading XML " + filePath, e);
        }
    }

    public static void saveDocument(Document document, String filePath) {
        try {
            document.setXmlStandalone(true);
            // The transformer from newTransformer copies the tree as it is and overwrites the
            // target file.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(filePath)));
        } catch (Exception e) {
            throw new RuntimeException("There has been an error writing XML " + filePath, e);
        }
    }
}
