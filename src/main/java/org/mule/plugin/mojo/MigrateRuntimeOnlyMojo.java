/*
 * Updates a template's runtime versions by regular-expression substitution on the Mule files and
 * by DOM edits on pom.xml. execute first applies every pattern from newRuntime.replacePatterns()
 * to mule-project.xml and five config files, skipping only a missing test-flows file. It then
 * rewrites pom.xml: parent and project versions, a renamed weave dependency, removed or reset
 * version properties, and module versions pointing at a property. For new enough parent versions
 * it also swaps the packaging plugin. Each file is read, changed in memory and written once.
 */
package org.mule.plugin.mojo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.mule.core.MuleRuntime;
import org.mule.reader.TemplateReader;
import org.mule.writer.TemplateWriter;
import org.mule.xml.XmlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Goal responsible for migrating the runtime versions of the template: Mule Project file, XML config files and POM.
 *
 * @goal migrateRuntimeOnly
 */
public class MigrateRuntimeOnlyMojo extends AbstractMojo {

    private static final String DEFAULT_MULE_PROJECT_FILE_PATH = "mule-project.xml";
    private static final String DEFAULT_POM_FILE_PATH = "pom.xml";

    private static final String DEFAULT_ENDPOINTS_FILE_PATH = "src/main/app/endpoints.xml";
    private static final String DEFAULT_BUSINESS_LOGIC_FILE_PATH = "src/main/app/businessLogic.xml";
    private static final String DEFAULT_CONFIG_FILE_PATH = "src/main/app/config.xml";
    private static final String DEFAULT_ERROR_HANDLING_FILE_PATH = "src/main/app/errorHandling.xml";
    private static final String DEFAULT_TEST_FLOWS_FILE_PATH = "src/test/resources/flows/test-flows.xml";

    private static final String POM_PARENT_TAG = "parent";
    private static final String POM_PROJECT_TAG = "project";
    private static final String POM_VERSION_TAG = "version";
    private static final String POM_DEPENDENCIES_TAG = "dependencies";

    /**
     * The list order is the processing order, and only the test-flows entry may be absent.
     */
    private final List<String> muleFilesPaths = new ArrayList<String>(){{
        add(DEFAULT_MULE_PROJECT_FILE_PATH);
        add(DEFAULT_ENDPOINTS_FILE_PATH);
        add(DEFAULT_BUSINESS_LOGIC_FILE_PATH);
        add(DEFAULT_CONFIG_FILE_PATH);
        add(DEFAULT_ERROR_HANDLING_FILE_PATH);
        add(DEFAULT_TEST_FLOWS_FILE_PATH);
    }};

    /**
     * @parameter property="newRuntime"
     * @required
     */
    private MuleRuntime newRuntime;

    /**
     * The Mule files are rewritten before pom.xml, so a read or write failure on one of them
     * throws and leaves pom.xml unchanged.
     */
    public void execute() throws MojoExecutionException {
        getLog().info("About to migrate template runtime...");
        getLog().info("newRuntime=" + newRuntime);

        migrateFiles(muleFilesPaths);
        migratePom(DEFAULT_POM_FILE_PATH);

        getLog().info("Template runtime has been migrated");
    }

    private void migrateFiles(final List<String> muleFilesPaths) {

        for (String muleFilePath : muleFilesPaths) {

            if(DEFAULT_TEST_FLOWS_FILE_PATH.equals(muleFilePath)) {
                final File file = new File(muleFilePath);
                if(!file.exists()) { //test-flows may not exist yet, so it is skipped when missing
                    continue;
                }
            }

            getLog().info("Migrating file " + muleFilePath);

            // The empty value is always overwritten, because a read failure throws before the
            // replacements run.
            String content = "";

            try {
                content = TemplateReader.readContentFrom(muleFilePath);

            } catch (IOException e) {
                getLog().error("Couldn't read the XML file " + muleFilePath, e);
                throw new RuntimeException("Couldn't read the XML file " + muleFilePath, e);
            }

            // Each key is a regular expression replaced only at its first match. Values follow
            // replaceFirst rules, where $ and backslash are special. Patterns apply in turn to the
            // updated text, so a later key can match what an earlier value inserted.
            for (Map.Entry<String, String> config : this.newRuntime.replacePatterns().entrySet()) {
                content = content.replaceFirst(config.getKey(), config.getValue());
            }

            try {
                TemplateWriter.writeContentTo(content, muleFilePath);

            } catch (IOException e) {
                getLog().error("There has been an error writing XML file " + muleFilePath, e);
                throw new RuntimeException("There has been an error writing XML file " + muleFilePath, e);
            }

            getLog().info("Migrating file " + muleFilePath + " has finished");
        }
    }

    /**
     * Every edit happens on one DOM that is saved once at the end. Until then, any exception
     * leaves pom.xml as it was.
     */
    private void migratePom(final String pomFilePath) {

        final Document pomDoc = XmlUtil.getDocument(pomFilePath);

        //Setting parent version
        final Node parentNode = pomDoc.getElementsByTagName(POM_PARENT_TAG).item(0);
        final NodeList parentChildNodeList = parentNode.getChildNodes();

        for(int i = 0; i < parentChildNodeList.getLength(); i++) {

            if(parentChildNodeList.item(i).getNodeName().equals(POM_VERSION_TAG)) {
                parentChildNodeList.item(i).setTextContent(this.newRuntime.parentPomVersion());
            }
        }

        //Setting project version
        final Node projectNode = pomDoc.getElementsByTagName(POM_PROJECT_TAG).item(0);
        final NodeList projectChildNodeList = projectNode.getChildNodes();

        for(int i = 0; i < projectChildNodeList.getLength(); i++) {

            if(projectChildNodeList.item(i).getNodeName().equals(POM_VERSION_TAG)) {
                projectChildNodeList.item(i).setTextContent(this.newRuntime.firstVersionConvention());
            }
        }

        //Updating mule-plugin-weave artifact
        if(pomDoc.getElementsByTagName(POM_DEPENDENCIES_TAG).getLength() > 0) {
            final Node dependenciesNode = pomDoc.getElementsByTagName(POM_DEPENDENCIES_TAG).item(0);
            final NodeList dependenciesChildNodeList = dependenciesNode.getChildNodes();

            // The loop checks every grandchild of each dependencies child, so any element whose
            // whole text equals the old weave name is renamed. Whitespace text nodes have no
            // children, so the inner loop skips them.
            for (int i = 0; i < dependenciesChildNodeList.getLength(); i++) {

                for (int j = 0; j < dependenciesChildNodeList.item(i).getChildNodes().getLength(); j++) {

                    if (dependenciesChildNodeList.item(i).getChildNodes().item(j).getTextContent().equals("mule-plugin-weave_2.11")) {
                        dependenciesChildNodeList.item(i).getChildNodes().item(j).setTextContent("mule-plugin-weave");
                    }
                }
            }
        }

        //Removing mule and munit version properties and updating sap.jco.version (backwards, as the node list is live)
        if(pomDoc.getElementsByTagName("properties").getLength() > 0) {
            final Node propertiesNode = pomDoc.getElementsByTagName("properties").item(0);
            final NodeList propertiesChildNodeList = propertiesNode.getChildNodes();

            // Removing a child shifts only later indices of the live list, so walking from the end
            // keeps every index below i valid. The sap properties are reset to a fixed value and
            // kept, while the four other named properties are removed.
            for (int i = propertiesChildNodeList.getLength() - 1; i >= 0; i--) {
                if(propertiesChildNodeList.item(i).getNodeName().equals("mule.version")) {
                    propertiesNode.removeChild(propertiesChildNodeList.item(i));
                    continue;
                }

                if(propertiesChildNodeList.item(i).getNodeName().equals("sap.jco.version") ||
                        propertiesChildNodeList.item(i).getNodeName().equals("sap.idoc.version")) {
                    propertiesChildNodeList.item(i).setTextContent("3.0.15");
                }

                if(propertiesChildNodeList.item(i).getNodeName().equals("munit.version")) {
                    propertiesNode.removeChild(propertiesChildNodeList.item(i));
                    continue;
                }

                if(propertiesChildNodeList.item(i).getNodeName().equals("munit.utils.version")) {
                    propertiesNode.removeChild(propertiesChildNodeList.item(i));
                    continue;
                }

                if(propertiesChildNodeList.item(i).getNodeName().equals("mule.munit.support.version")) {
                    propertiesNode.removeChild(propertiesChildNodeList.item(i));
                }
            }
        }

        //Replacing versions by ${munit.utils.version} in specific artifactsIds
        if(pomDoc.getElementsByTagName(POM_DEPENDENCIES_TAG).getLength() > 0) {
            final Node dependenciesNode = pomDoc.getElementsByTagName(POM_DEPENDENCIES_TAG).item(0);
            final NodeList dependenciesChildNodeList = dependenciesNode.getChildNodes();

            // For each dependency the last artifactId and version children are remembered.
            // Dependencies without a version child are skipped. For example, munit-dbserver-module
            // with version 1.0.0 ends up with ${munit.utils.version}.
            for (int i = 0; i < dependenciesChildNodeList.getLength(); i++) {

                Node artifactId = null;
                Node version = null;

                for (int j = 0; j < dependenciesChildNodeList.item(i).getChildNodes().getLength(); j++) {

                    if (dependenciesChildNodeList.item(i).getChildNodes().item(j).getNodeName().equals("artifactId")) {
                        artifactId = dependenciesChildNodeList.item(i).getChildNodes().item(j);
                    }

                    if (dependenciesChildNodeList.item(i).getChildNodes().item(j).getNodeName().equals("version")) {
                        version = dependenciesChildNodeList.item(i).getChildNodes().item(j);
                    }
                }

                if (artifactId != null && version != null) {
                    if (artifactId.getTextContent().equals("munit-dbserver-module") ||
                            artifactId.getTextContent().equals("munit-synchronize-module")) {
                        version.setTextContent("${munit.utils.version}");
                    }
                }
            }
        }

        //Replacing maven-mule-plugin by mule-app-maven-plugin
        if(versionAtLeast(this.newRuntime.parentPomVersion(), "1.3.5")) {
            final NodeList artifactIdNodeList = pomDoc.getElementsByTagName("artifactId");

            for (int i = 0; i < artifactIdNodeList.getLength(); i++) {

                if (artifactIdNodeList.item(i).getTextContent().equals("maven-mule-plugin")) {

                    artifactIdNodeList.item(i).setTextContent("mule-app-maven-plugin");
                    // The groupId is found among the matched element's siblings, so only a groupId
                    // declared in the same plugin element is changed.
                    final NodeList pluginNodeList = artifactIdNodeList.item(i).getParentNode().getChildNodes();

                    for (int j = 0; j < pluginNodeList.getLength(); j++) {
                        if (pluginNodeList.item(j).getNodeName().equals("groupId")) {
                            pluginNodeList.item(j).setTextContent("org.mule.tools.maven");
                        }
                    }
                }
            }
        }

        XmlUtil.saveDocument(pomDoc, pomFilePath);
        getLog().info("XML " + pomFilePath + " has been written");
    }

    public MuleRuntime getNewRuntime() {
        return this.newRuntime;
    }

    public void setNewRuntime(MuleRuntime newRuntime) {
        this.newRuntime = newRuntime;
    }

    /**
     * Compares dot-separated components as integers from the left, so 1.10 counts as newer than
     * 1.9. A non-numeric component makes Integer.parseInt throw NumberFormatException.
     */
    private boolean versionAtLeast(final String firstVersion, final String secondVersion) {

        final StringTokenizer stFirst = new StringTokenizer(firstVersion, ".");
        final StringTokenizer stSecond = new StringTokenizer(secondVersion, ".");

        while(stFirst.hasMoreElements() && stSecond.hasMoreElements()) {

            final int first = Integer.parseInt((String)stFirst.nextElement());
            final int second = Integer.parseInt((String)stSecond.nextElement());

            // the first differing component decides
            if (first != second) {
                return first > second;
            }
        }

        return !stSecond.hasMoreElements();
    }
}
