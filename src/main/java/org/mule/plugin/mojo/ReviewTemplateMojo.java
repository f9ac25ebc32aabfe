package org.mule.plugin.mojo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.mule.core.MuleRuntime;
import org.mule.reader.TemplateReader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Goal responsible for checking the format or structure related to schema or syntax in several elements of the project including Mule Project file, Readme file and code files.
 *
 *@aggregator
 *@goal reviewTemplate
 */
public class ReviewTemplateMojo extends AbstractMojo {


    // Constants related to POM and Mule Project file paths, elements and attributes
    private static final String DEFAULT_POM_FILE_PATH = "pom.xml";
    private static final String MULE_PROJECT_TAG = "mule-project";
    private static final String MULE_PROJECT_NAME_TAG = "name";
    private static final String RUNTIME_ID_ATTRIBUTE = "runtimeId";
    private static final String MULE_SCHEMA_VERSION_ATTRIBUTE = "schemaVersion";
    private static final String ARTIFACT_ID_TAG = "artifactId";
    private static final String MULE_EXTENSION_TAG = "muleExtension";
    private static final String MULE_EXTENSION_NAME_ATTRIBUTE = "name";
    private static final String MULE_EXTENSION_QUALIFIER_ATTRIBUTE = "qualifier";


    // XML config files paths
    private static final String DEFAULT_MULE_PROJECT_FILE_PATH="mule-project.xml";
    private static final String DEFAULT_ENDPOINTS_FILE_PATH="src/main/app/endpoints.xml";
    private static final String DEFAULT_BUSINESS_LOGIC_FILE_PATH="src/main/app/businessLogic.xml";
    private static final String DEFAULT_CONFIG_FILE_PATH="src/main/app/config.xml";
    private static final String DEFAULT_ERROR_HANDLING_FILE_PATH="src/main/app/errorHandling.xml";
    private static final String DEFAULT_TEST_FLOWS_FILE_PATH="src/test/resources/flows/test-flows.xml";


    // Properties files paths
    private static final String DEFAULT_PROPERTIES_LOCATION="src/main/resources/";
    private static final String DEFAULT_README_CONFIG_FILE_PATH="doc/configReadme.xml";
    private static final String APPLICATION_CONFIGURATION_SECTION="application_configuration";


    // Files that are supposed to exist (file path and its expected state: true=must exist, false=must not exist)
    private static final Map<String, Boolean> DEFAULT_FILE_PATHS = new HashMap<String, Boolean>() {{
        // Every entry is checked with isFile, so a directory of that name counts as missing. An
        // entry set to false passes when the path is absent or is a directory.
        put("AnypointTemplateLicense.pdf", true);
        put(".gitignore", true);
    }};

    // Property lists per file
    private final List<String> PROPERTIES_IN_COMMON_FILE = new ArrayList<String>(){{
        // A placeholder named here is expected in common.properties. Every other placeholder found
        // in the config files is expected in each environment file.
        add("http.port");
        add("page.size");
        add("watermark.default.expression");
        add("poll.frequencyMillis");
        add("poll.startDelayMillis");
    }};

    /**
     * Each name becomes a file named mule.<env>.properties under the properties location; for
     * example, dev gives mule.dev.properties.
     */
    private final List<String> PROPERTIES_ENVIRONMENTS = new ArrayList<String>(){{
        add("dev");
        add("qa");
        add("prod");
    }};

    // XML config files paths
    private final List<String> muleConfigFilesPaths = new ArrayList<String>(){{
        add(DEFAULT_ENDPOINTS_FILE_PATH);
        add(DEFAULT_BUSINESS_LOGIC_FILE_PATH);
        add(DEFAULT_CONFIG_FILE_PATH);
        add(DEFAULT_ERROR_HANDLING_FILE_PATH);
        // checkProperties drops this entry before collecting placeholders, so placeholders used
        // only by test flows are not expected in any properties file.
        add(DEFAULT_TEST_FLOWS_FILE_PATH);
    }};


    /**
     * @parameter property="currentRuntime"
     * @required
     */
    private MuleRuntime currentRuntime;
    /**
     * Filled by the checks in the order execute runs them, and printed at the end. It is null
     * until execute has run.
     */
    private List<String> reviewSummary;


    /**
     * This method contains the logic that will be executed once the goal is called.
     *
     * @throws MojoExecutionException
     */
    public void execute() throws MojoExecutionException {
        this.getLog().info("About to review template...");
        this.getLog().info("Selected runtime: " + this.currentRuntime);
        // A fresh list on every run, so a second execute on the same instance does not repeat
        // earlier results. Any check that cannot read its file throws a RuntimeException, which
        // stops the goal before printSummary runs.
        this.reviewSummary = new ArrayList<String>();

        // Check mule project file
        reviewMuleProject(DEFAULT_MULE_PROJECT_FILE_PATH);

        // Check existence of the listed files
        checkFiles(DEFAULT_FILE_PATHS);

        // Check content of the properties files
        checkProperties(DEFAULT_PROPERTIES_LOCATION, DEFAULT_README_CONFIG_FILE_PATH);

        // Print review summary
        printSummary();
    }


    /**
     * Prints a summary with the checked elements
     */
    private void printSummary(){
        this.getLog().info("------------------------------------------------------------------------");
        this.getLog().info("TEMPLATE REVIEW SUMMARY");
        this.getLog().info("------------------------------------------------------------------------");
        for (String s : this.reviewSummary){
            this.getLog().info(s);
        }
    }


    /**
     * Is responsible for reading the properties file passed and compare its content with the collection passed as parameter.
     *
     * @param propertiesFilePath String with the path of the file to read
     * @param expectedProperties Collection of type String with the properties expected
     */
    private void comparePropertiesCollections(String propertiesFilePath, Collection<? extends String> expectedProperties){
        // Any failure to open, read or parse the file aborts the whole goal instead of being
        // recorded as a review line.
        try (FileInputStream fileInputStream = new FileInputStream(propertiesFilePath))
        {
            Properties properties = new Properties();
            properties.load(fileInputStream);
            this.reviewSummary.add("Properties summary for: " + propertiesFilePath);
            // Only the keys are compared; values are never checked. The key set is a view of this
            // local Properties object, so the removal done by compareStringCollections changes
            // nothing outside this method.
            this.compareStringCollections(properties.keySet(), expectedProperties);
        }
        catch(Exception e)
        {
            this.getLog().error(e);
            throw new RuntimeException("There has been an error reading " + propertiesFilePath, e);
        }
    }


    /**
     * Is responsible for comparing the content of two string collections.
     *
     * @param presentStrings Collection containing the properties present in the file
     * @param expectedStrings Collection containing the properties expected
     */
    private void compareStringCollections(Collection<? extends Object> presentStrings, Collection<? extends String> expectedStrings){
        // To get the properties that are missing in the file path passed
        List<String> auxStrings = new ArrayList<String>(expectedStrings);
        // removeAll drops every occurrence, but whatever is left keeps its duplicates. A
        // placeholder that is used twice in the config files and is absent from the file is
        // therefore reported as Missing twice.
        auxStrings.removeAll(presentStrings);
        for (Object string : auxStrings){
            this.reviewSummary.add("Missing:\t\t" + string);
        }

        // To get the additional properties in the file path passed
        presentStrings.removeAll(expectedStrings);
        // The caller's collection has just lost its expected entries, so callers must pass a
        // mutable collection they no longer need. Only the remainder is reported here.
        for (Object string : presentStrings){
            this.reviewSummary.add("Unnecessary:\t" + string);
        }
        // OK is written only when both differences are empty. For example, expected [a, b] against
        // present [a] gives one Missing line and no OK.
        if (auxStrings.size()==0 && presentStrings.size()==0){
            this.reviewSummary.add("OK");
        }
        this.reviewSummary.add(" ");
    }


    /**
     * Reads the mule config files, locates the properties, compares them with the properties in the properties files and the readme.
     *
     * @param propertiesLocation String with the path of the properties folder location
     * @param readmeConfigFilePath String with the path of the readme configuration file
     */
    private void checkProperties(String propertiesLocation, String readmeConfigFilePath){
        this.reviewSummary.add("Beginning of properties review");
        this.reviewSummary.add(" ");

        // Prepare the list of expected properties by reading XML mule config files
        List<String> commonProperties = new ArrayList<String>();
        List<String> envProperties = new ArrayList<String>();

        // Copied so that removing the test flows entry leaves the field list intact for later
        // runs.
        List<String> auxMuleConfigFilesPaths = new ArrayList<String>(this.muleConfigFilesPaths);
        auxMuleConfigFilesPaths.remove(DEFAULT_TEST_FLOWS_FILE_PATH);

        for (String muleConfigFilePath : auxMuleConfigFilesPaths){
            try{
                // Open the XML with TemplateReader
                String fileContent = TemplateReader.readContentFrom(muleConfigFilePath);
                // Find all properties present in the XML ${..}.
                String[] placeHolders = StringUtils.substringsBetween(fileContent, "${", "}");
                // substringsBetween returns null rather than an empty array when the file has no
                // ${...}. For example, "${http.port}" yields "http.port".
                if (placeHolders != null){
                    // Add the found properties to the list of config properties
                    for (String s : placeHolders){
                        // Every occurrence is added, including repeats, so one placeholder used in
                        // several files appears several times in the expected list.
                        if (PROPERTIES_IN_COMMON_FILE.contains(s)){
                            // Common property
                            commonProperties.add(s);
                        }
                        else{
                            // Environment specific property
                            envProperties.add(s);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                this.getLog().error(e);
                throw new RuntimeException("There has been an error reading XML " + muleConfigFilePath, e);
            }
        }

        // Assume mule.env is present by default
        envProperties.removeAll(Collections.singleton("mule.env"));

        // Compare properties in properties files against the expected properties list
        // Review environment properties files: dev, qa and prod
        for (String propertiesEnv : PROPERTIES_ENVIRONMENTS){
            // The same list is reused for dev, qa and prod, which works because
            // comparePropertiesCollections never changes the expected collection.
            this.comparePropertiesCollections(propertiesLocation + "mule." + propertiesEnv + ".properties", envProperties);
        }

        // Review common properties file
        this.comparePropertiesCollections(propertiesLocation + "common.properties", commonProperties);

        // Check readme properties
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try{
            // Must run before newDocumentBuilder, because features apply only to builders created
            // afterwards.
            disableExternalEntities(docFactory);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document readmeConfigDoc = docBuilder.parse(readmeConfigFilePath);
            NodeList appConfigNodeList = readmeConfigDoc.getElementsByTagName("section");
            String appConfigContent = null;
            for (int i=0; i< appConfigNodeList.getLength(); i++){
                // A section without an id attribute makes getNamedItem return null and the goal
                // fails. If several sections match, the last one wins.
                if(appConfigNodeList.item(i).getAttributes().getNamedItem("id").getTextContent().compareTo(APPLICATION_CONFIGURATION_SECTION)==0){
                    appConfigContent = appConfigNodeList.item(i).getTextContent();
                }
            }
            // Find all properties listed in the section as "+ name `"
            String[] readmeConfigProperties = StringUtils.substringsBetween(appConfigContent, "+ ", " `");
            List<String> readmeConfigPropertiesList = new ArrayList<String>();
            if (readmeConfigProperties != null){
                for (String configProperty : readmeConfigProperties){
                    readmeConfigPropertiesList.add(configProperty);
                }
            }
            // The readme must list both the environment and the common placeholders, with repeats
            // kept as collected.
            List<String> allExpectedProperties = new ArrayList<String>(envProperties);
            allExpectedProperties.addAll(commonProperties);
            this.reviewSummary.add("Properties summary for readme configuration file:");
            this.compareStringCollections(readmeConfigPropertiesList, allExpectedProperties);
        }
        catch(Exception e)
        {
            this.getLog().error(e);
            throw new RuntimeException("There has been an error reading XML " + readmeConfigFilePath, e);
        }
        this.reviewSummary.add(" ");
    }



    /**
     * Reads the Mule Project file and verifies if it has the correct format depending on the runtime selected.
     *
     * @param muleProjectFilePath String with the path of the Mule Project file
     */
    private void reviewMuleProject(String muleProjectFilePath){
        this.reviewSummary.add("Beginning of Mule Project file review");
        this.reviewSummary.add(" ");
        // Read outside the try, so a POM failure keeps its own message rather than being reported
        // as a Mule Project file error.
        String artifactId = this.getArtifactId(DEFAULT_POM_FILE_PATH);
        try{
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(docFactory);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document muleProjectDoc = docBuilder.parse(muleProjectFilePath);
            // The first <name> element in the file must equal artifactId-version. For example,
            // "template-a" and "1.0.0" give "template-a-1.0.0". A null version appears literally
            // as "-null".
            assertStrings("Project name", artifactId + "-" + this.getVersion(DEFAULT_POM_FILE_PATH), muleProjectDoc.getElementsByTagName(MULE_PROJECT_NAME_TAG).item(0).getTextContent());

            // Check runtime version properties
            Node muleProjectNode = muleProjectDoc.getElementsByTagName(MULE_PROJECT_TAG).item(0);
            // A missing attribute or mule-project element throws, and the goal fails with the
            // file's read error.
            assertStrings("Runtime ID", this.currentRuntime.runtimeId(), muleProjectNode.getAttributes().getNamedItem(RUNTIME_ID_ATTRIBUTE).getTextContent());
            assertStrings("Mule Schema", this.currentRuntime.muleSchemaVersion(), muleProjectNode.getAttributes().getNamedItem(MULE_SCHEMA_VERSION_ATTRIBUTE).getTextContent());

            // Check that all the required extensions for the template are present
            checkProperMuleExtensions(muleProjectDoc, artifactId);
        }
        catch (Exception e) {
            this.getLog().error(e);
            throw new RuntimeException("There has been an error reading XML " + muleProjectFilePath, e);
        }
        this.reviewSummary.add(" ");
    }


    /**
     * Compares the string contents and adds the result in the reviewSummary member variable
     *
     * @param stringDescription String with the description of the string being compared
     * @param expectedContent String with the expected value
     * @param actualContent String with the actual value
     */
    private void assertStrings(String stringDescription, String expectedContent, String actualContent){
        // expectedContent must not be null. A null actualContent throws NullPointerException
        // instead of producing a FAILED line.
        if (expectedContent.compareTo(actualContent)==0){
            this.reviewSummary.add(stringDescription + " OK ");
        }
        else{
            this.reviewSummary.add(stringDescription + " FAILED: Expected: " + expectedContent + " Actual: " + actualContent);
        }
    }


    /**
     * Compares the boolean contents and adds the result in the reviewSummary member variable
     *
     * @param stringDescription String with the description of the boolean being compared
     * @param expectedContent boolean with the expected value
     * @param actualContent boolean with the actual value
     */
    private void assertBoolean(String stringDescription, boolean expectedContent, boolean actualContent){
        if (expectedContent==actualContent){
            this.reviewSummary.add(stringDescription + " OK");
        }
        else{
            this.reviewSummary.add(stringDescription + " FAILED");
        }
    }


    /**
     *  Checks the existence of the proper Mule extensions in the Mule Project file.
     *
     *  @param muleProjectDoc  Document with the Mule Project file
     *  @param artifactId  String with the artifact ID of the template
     */
    private void checkProperMuleExtensions(Document muleProjectDoc, String artifactId){
        NodeList muleExtensionsNodeList = muleProjectDoc.getElementsByTagName(MULE_EXTENSION_TAG);
        List<String> actualExtensions = new ArrayList<String>();
        for (int i=0; i<muleExtensionsNodeList.getLength(); i++){
            // Both attributes are required on every extension element; a missing one aborts the
            // review. Entries are compared as "name, qualifier" strings.
            actualExtensions.add(muleExtensionsNodeList.item(i).getAttributes().getNamedItem(MULE_EXTENSION_NAME_ATTRIBUTE).getTextContent() + ", " +
                    muleExtensionsNodeList.item(i).getAttributes().getNamedItem(MULE_EXTENSION_QUALIFIER_ATTRIBUTE).getTextContent());
        }
        List<String> expectedExtensions = new ArrayList<String>();
        for (String system : this.currentRuntime.muleExtensions().keySet()){
            // Only the first three characters of each key are matched against the artifact ID. For
            // example, a key starting "sap" matches "template-sap2sfdc-account-broadcast". A key
            // shorter than three characters throws.
            if (artifactId.contains(system.substring(0,3))){
                expectedExtensions.add(this.currentRuntime.muleExtensions().get(system).get(MULE_EXTENSION_NAME_ATTRIBUTE) + ", " + this.currentRuntime.muleExtensions().get(system).get(MULE_EXTENSION_QUALIFIER_ATTRIBUTE));
            }
        }
        this.reviewSummary.add("Mule Extensions summary");
        this.compareStringCollections(actualExtensions, expectedExtensions);
    }


    /**
     * Checks the existence of the desired files.
     *
     * @param filePaths Map with the paths of the files to be validated and their check (true=must exist, false = must not exist)
     */
    private void checkFiles(Map<String, Boolean> filePaths){
        this.reviewSummary.add("Checking for the specific files");
        this.reviewSummary.add(" ");
        for (Map.Entry<String, Boolean> item : filePaths.entrySet()){
            File f = new File(item.getKey());
            // The path is resolved against the working directory, not the project base directory.
            assertBoolean("File " + item.getKey(), item.getValue(), f.isFile());
        }
        this.reviewSummary.add(" ");
    }


    /**
     *  Obtains the ArtifactId value from the POM file passed
     *
     *  @param pomFilePath  String with the POM file path
     *
     *  @return String with the value of the ArtifactId
     */
    private static String getArtifactId(String pomFilePath){
        String artifactId = null;
        try{
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(docFactory);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document pomDoc = docBuilder.parse(pomFilePath);
            NodeList artifactIdNodeList = pomDoc.getElementsByTagName(ARTIFACT_ID_TAG);
            for (int i=0; i<artifactIdNodeList.getLength(); i++){
                artifactId = artifactIdNodeList.item(i).getTextContent();
                // The first match wins. Otherwise the last artifactId in document order is
                // returned, or null when the POM has none.
                if (artifactId.contains("template-")){
                    return artifactId;
                }
            }
            // No template artifact ID found: fall back to the last artifact ID in the POM
            return artifactId;
        }
        catch (Exception e) {
            throw new RuntimeException("There has been an error reading XML " + pomFilePath, e);
        }
    }

    /**
     *  Obtains the Version value from the POM file passed.
     *
     *  @param pomFilePath  String with the POM file path
     *
     *  @return String with the value of the Version
     */
    private static String getVersion(String pomFilePath){
        try{
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(docFactory);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document pomDoc = docBuilder.parse(pomFilePath);
            NodeList versionNodeList = pomDoc.getElementsByTagName("version");
            for (int i=0; i<versionNodeList.getLength(); i++){
                // Skips a version whose parent element name contains "parent"; the first other
                // version in document order is returned.
                if (!versionNodeList.item(i).getParentNode().getNodeName().contains("parent")){
                    return versionNodeList.item(i).getTextContent();
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("There has been an error reading XML " + pomFilePath, e);
        }
        // Reached only when every version element sits under a parent element, or there is none.
        return null;
    }

    /**
     *  Prevents the parser from resolving external entities and external DTDs.
     *
     *  @param docFactory  factory to configure
     */
    private static void disableExternalEntities(DocumentBuilderFactory docFactory) throws ParserConfigurationException {
        // Throws ParserConfigurationException when the parser lacks a feature. Callers turn it
        // into their RuntimeException.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docFactory.setExpandEntityReferences(false);
    }

    public MuleRuntime getCurrentRuntime() {
        return currentRuntime;
    }

    public void setCurrentRuntime(MuleRuntime currentRuntime) {
        this.currentRuntime = currentRuntime;
    }

    /**
     * Returns the live list, so changes made by a caller show up in the printed summary.
     */
    public List<String> getReviewSummary() {
        return reviewSummary;
    }

    public void setReviewSummary(List<String> reviewSummary) {
        this.reviewSummary = reviewSummary;
    }
}
