/*
 * Rewrites a template project in the working directory for the runtime given by the required
 * newRuntime parameter. execute runs the steps in a fixed order. First it updates the runtime and
 * schema attributes in mule-project.xml and rebuilds its extension entries. Next it sets the
 * parent and project versions in pom.xml and the mule element's version attribute in five config
 * files. Last it deletes the old test logging properties, copies a bundled log4j2-test.xml and
 * rewrites logger imports in Java test sources. Each step reads, edits and saves its own file
 * through the XML, reader and writer helpers.
 */
package org.mule.plugin.mojo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.mule.core.MuleRuntime;
import org.mule.reader.TemplateReader;
import org.mule.writer.TemplateWriter;
import org.mule.xml.XmlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Goal responsible for migrating the template to a new runtime: Mule Project file, POM, XML config files and Log4j tests.
 *
 * @goal migrateRuntime
 */
public class MigrateRuntimeMojo extends AbstractMojo {

    /**
     * These are relative paths, so they resolve against the working directory of the running JVM.
     */
    private static final String DEFAULT_MULE_PROJECT_FILE_PATH = "mule-project.xml";
    private static final String DEFAULT_POM_FILE_PATH = "pom.xml";

    private static final String MULE_PROJECT_TAG = "mule-project";
    private static final String RUNTIME_ID_ATTRIBUTE = "runtimeId";
    private static final String MULE_SCHEMA_VERSION_ATTRIBUTE = "schemaVersion";

    private static final String ARTIFACT_ID_TAG = "artifactId";
    private static final String MULE_EXTENSION_TAG = "muleExtension";

    /**
     * These strings are both the attribute names written on new muleExtension elements and the
     * keys looked up in each newRuntime.muleExtensions() entry.
     */
    private static final String MULE_EXTENSION_NAME_ATTRIBUTE = "name";
    private static final String MULE_EXTENSION_QUALIFIER_ATTRIBUTE = "qualifier";

    private static final String DEFAULT_ENDPOINTS_FILE_PATH = "src/main/app/endpoints.xml";
    private static final String DEFAULT_BUSINESS_LOGIC_FILE_PATH = "src/main/app/businessLogic.xml";
    private static final String DEFAULT_CONFIG_FILE_PATH = "src/main/app/config.xml";
    private static final String DEFAULT_ERROR_HANDLING_FILE_PATH = "src/main/app/errorHandling.xml";
    private static final String DEFAULT_TEST_FLOWS_FILE_PATH = "src/test/resources/flows/test-flows.xml";
    private static final String DEFAULT_LOG4J1_TESTS_CONFIG_FILE_PATH = "src/test/resources/log4j.properties";
    private static final String DEFAULT_LOG4J2_TESTS_CONFIG_FILE_PATH = "src/test/resources/log4j2-test.xml";
    /**
     * Class.getResourceAsStream resolves this bare name relative to this class's package, not the
     * classpath root.
     */
    private static final String DEFAULT_LOG4J2_TESTS_CONFIG_FILE_NAME = "log4j2-test.xml";
    
    private static final String POM_PARENT_TAG = "parent";
    private static final String POM_PROJECT_TAG = "project";
    private static final String POM_VERSION_TAG = "version";

    private static final String MULE_TAG = "mule";
    private static final String MULE_VERSION_ATTRIBUTE = "version";

    private static final String TEST_FILES_LOCATION = "src/test/java/org/mule/templates/";

    /**
     * The anonymous ArrayList subclass's initializer block adds five paths, and each one must
     * exist when the goal runs.
     */
    private final List<String> muleConfigFilesPaths = new ArrayList<String>(){{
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
     * Exceptions from the XML helpers are not caught here, so a failing step stops the remaining
     * ones and leaves earlier files already saved. migrateMuleProject reads pom.xml for the
     * artifactId before migratePom saves it, and migratePom only changes version elements.
     */
    public void execute() throws MojoExecutionException {
        getLog().info("About to migrate template...");
        getLog().info("newRuntime=" + newRuntime);

        migrateMuleProject(DEFAULT_MULE_PROJECT_FILE_PATH);
        migratePom(DEFAULT_POM_FILE_PATH);
        migrateConfigVersions(muleConfigFilesPaths);
        migrateEndpoints(DEFAULT_ENDPOINTS_FILE_PATH);
        migrateLog4jTests(DEFAULT_LOG4J1_TESTS_CONFIG_FILE_PATH, DEFAULT_LOG4J2_TESTS_CONFIG_FILE_PATH);

        getLog().info("Template has been migrated");
    }

    private void migrateConfigVersions(final List<String> muleConfigFilesPaths) {

        for (String muleConfigFilePath : muleConfigFilesPaths) {

            getLog().info("Migrating file " + muleConfigFilePath);

            // There is no existence check here. The file must hold a mule element, because item(0)
            // of an empty list is null and the next line dereferences it.
            Document muleConfigDoc = XmlUtil.getDocument(muleConfigFilePath);
            Node muleConfigNode = muleConfigDoc.getElementsByTagName(MULE_TAG).item(0);
            // An attribute node's text content is its value, so this replaces the version in
            // place. The attribute must already exist, because getNamedItem returns null
            // otherwise.
            muleConfigNode.getAttributes().getNamedItem(MULE_VERSION_ATTRIBUTE).setTextContent(this.newRuntime.muleConfigVersion());
            XmlUtil.saveDocument(muleConfigDoc, muleConfigFilePath);

            getLog().info("XML " + muleConfigFilePath + " has been written");
        }
    }

    private void migrateLog4jTests(final String log4j1TestsConfigFilePath, final String log4j2TestsConfigFilePath) {

        getLog().info("Removing old log4j.properties file.");

        try {
            final File file = new File(log4j1TestsConfigFilePath);
            // Files.delete throws NoSuchFileException when the file is already gone. That case is
            // only logged, so a rerun still reaches the copy.
            Files.delete(file.toPath());

        } catch (NoSuchFileException x) {
            getLog().error(log4j1TestsConfigFilePath + ": no such file");

        } catch (IOException x) {
            getLog().error(x);
        }

        getLog().info("Copying new log4j2 config file.");

        final File fileLog4j2TestConfigDestination = new File(log4j2TestsConfigFilePath);

        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException, an IOException,
        // when the destination exists. An earlier copy is then kept and only an error is logged,
        // and try-with-resources closes the stream either way.
        try (final InputStream fileLog4j2TestConfigResource = MigrateRuntimeMojo.class.getResourceAsStream(DEFAULT_LOG4J2_TESTS_CONFIG_FILE_NAME)) {
            Files.copy(fileLog4j2TestConfigResource, fileLog4j2TestConfigDestination.toPath());
        } catch (IOException e) {
            getLog().error("Failed to copy Log4j2 config file (already existent?)");
        }

        getLog().info("Migrating Log4j1 classes.");

        searchFilesToMigrate(TEST_FILES_LOCATION);
    }

    /**
     * The walk is depth-first: .java files are rewritten as they are found, subdirectories are
     * recursed into, and other entries are ignored.
     */
    private void searchFilesToMigrate(final String dirPath) {

        final File dir = new File(dirPath);
        // listFiles returns null when the path is not a directory or cannot be read, so a template
        // without test sources just logs and returns.
        final File[] listOfFiles = dir.listFiles();

        if (listOfFiles == null) {
            getLog().info("Directory " + dirPath + " was not found");
            return;
        }

        for (int i = 0; i < listOfFiles.length; i++) {

            if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(".java")) {

                getLog().info("Migrating " +listOfFiles[i].getName());
                migrateLog4jClasses(listOfFiles[i]);

            } else if (listOfFiles[i].isDirectory()) {

                searchFilesToMigrate(listOfFiles[i].getPath());
            }
        }
    }

    /**
     * Three replacements swap SLF4J logger imports and factory calls for the Log4j 2 API, so
     * LoggerFactory.getLogger(Foo.class) becomes LogManager.getLogger(Foo.class). Blank content is
     * logged as not found and the file is left untouched. Any failure is rethrown unchecked, which
     * aborts the goal.
     */
    private void migrateLog4jClasses(final File file) {

        try {

            String fileContent = TemplateReader.readContentFrom(file.getPath());

            if (StringUtils.isNotBlank(fileContent)) {
                TemplateWriter.writeContentTo(fileContent
                        .replaceAll("import org.slf4j.Logger;", "import org.apache.logging.log4j.Logger;")
                        .replaceAll("import org.slf4j.LoggerFactory;", "import org.apache.logging.log4j.LogManager;")
                        .replaceAll("LoggerFactory.getLogger", "LogManager.getLogger"), file.getPath());

            } else {
                getLog().info("File " + file.getPath() + " was not found");
            }

        } catch (Exception e) {
            getLog().error(e);
            throw new RuntimeException("There has been an error writing " + file.getPath(), e);
        }
    }

    private void migrateEndpoints(final String endpointsFilePath) {

    }

    /**
     * Only direct version children of the first parent element and the first project element
     * change, so nested dependency and plugin versions keep their values.
     */
    private void migratePom(final String pomFilePath) {

        Document pomDoc = XmlUtil.getDocument(pomFilePath);

        //Setting parent version
        Node parentNode = pomDoc.getElementsByTagName(POM_PARENT_TAG).item(0);
        // pom.xml must contain a parent element; without one, item(0) is null and this call
        // throws.
        NodeList parentChildNodeList = parentNode.getChildNodes();

        for(int i = 0; i < parentChildNodeList.getLength(); i++) {

            if (parentChildNodeList.item(i).getNodeName().equals(POM_VERSION_TAG)) {
                parentChildNodeList.item(i).setTextContent(this.newRuntime.parentPomVersion());
            }
        }

        //Setting project version
        Node projectNode = pomDoc.getElementsByTagName(POM_PROJECT_TAG).item(0);
        NodeList projectChildNodeList = projectNode.getChildNodes();

        for(int i = 0; i < projectChildNodeList.getLength(); i++) {

            if (projectChildNodeList.item(i).getNodeName().equals(POM_VERSION_TAG)) {
                projectChildNodeList.item(i).setTextContent(this.newRuntime.firstVersionConvention());
            }
        }

        XmlUtil.saveDocument(pomDoc, pomFilePath);
        getLog().info("XML " + pomFilePath + " has been written");
    }

    /**
     * Both attributes and the extension list are changed in memory before a single save, so an
     * exception in any of them leaves the file on disk unchanged.
     */
    private void migrateMuleProject(final String muleProjectFilePath) {

        getLog().info("Migrating file " + muleProjectFilePath);

        Document muleProjectDoc = XmlUtil.getDocument(muleProjectFilePath);
        Node muleProjectNode = muleProjectDoc.getElementsByTagName(MULE_PROJECT_TAG).item(0);
        muleProjectNode.getAttributes().getNamedItem(RUNTIME_ID_ATTRIBUTE).setTextContent(this.newRuntime.runtimeId());
        muleProjectNode.getAttributes().getNamedItem(MULE_SCHEMA_VERSION_ATTRIBUTE).setTextContent(this.newRuntime.muleSchemaVersion());

        setProperMuleExtensions(muleProjectDoc);
        XmlUtil.saveDocument(muleProjectDoc, muleProjectFilePath);

        getLog().info("XML " + muleProjectFilePath + " has been written");
    }

    public MuleRuntime getNewRuntime() {
        return this.newRuntime;
    }

    public void setNewRuntime(MuleRuntime newRuntime) {
        this.newRuntime = newRuntime;
    }

    /**
     * All existing muleExtension elements are dropped. Then one is added per extension key whose
     * first three characters appear in the template artifactId. For example, key abcd gives abc,
     * which matches artifactId template-abc2xyz, so that extension is added.
     */
    private void setProperMuleExtensions(Document muleProjectDoc) {

        NodeList muleExtensionsNodeList = muleProjectDoc.getElementsByTagName(MULE_EXTENSION_TAG);
        Node parentNode = muleProjectDoc.getElementsByTagName(MULE_PROJECT_TAG).item(0);
        String artifactId = getArtifactId(DEFAULT_POM_FILE_PATH);

        //Removing old mule extensions (backwards, as the node list is live)
        for(int i = muleExtensionsNodeList.getLength() - 1; i >= 0; i--) {
            // removeChild requires every muleExtension found document-wide to be a direct child of
            // the first mule-project element. Removing from the end keeps the lower indices of the
            // live list valid.
            parentNode.removeChild(muleExtensionsNodeList.item(i));
        }

        //Adding _proper_ mule extension based on artifactId
        for(String system:this.newRuntime.muleExtensions().keySet()){
            // Only the first three characters of each key are compared, so several keys can match
            // one artifactId and each match adds its own element.
            if(artifactId.contains(system.substring(0,3))) {
                Element newMuleExtension = muleProjectDoc.createElement(MULE_EXTENSION_TAG);
                newMuleExtension.setAttribute(MULE_EXTENSION_NAME_ATTRIBUTE, this.newRuntime.muleExtensions().get(system).get(MULE_EXTENSION_NAME_ATTRIBUTE));
                newMuleExtension.setAttribute(MULE_EXTENSION_QUALIFIER_ATTRIBUTE, this.newRuntime.muleExtensions().get(system).get(MULE_EXTENSION_QUALIFIER_ATTRIBUTE));
                parentNode.appendChild(newMuleExtension);
            }
        }
    }

    /**
     * Scans artifactId elements in document order, including those under parent, dependencies and
     * plugins, and returns the first whose text contains template-. With no match it returns the
     * last artifactId text seen, or null when there is none. Read failures are rethrown unchecked.
     */
    private static String getArtifactId(final String pomFilePath) {

        String artifactId = null;

        try {
            final Document pomDoc = XmlUtil.getDocument(pomFilePath);
            final NodeList artifactIdNodeList = pomDoc.getElementsByTagName(ARTIFACT_ID_TAG);

            for(int i = 0; i < artifactIdNodeList.getLength(); i++) {
                artifactId = artifactIdNodeList.item(i).getTextContent();
                if(artifactId.contains("template-")) {
                    return artifactId;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("There has been an error reading XML " + pomFilePath, e);
        }

        return artifactId;
    }
}
