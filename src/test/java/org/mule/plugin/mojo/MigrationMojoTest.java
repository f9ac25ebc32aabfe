/*
 * Runs the migration and review goals against fresh copies of the example template, which the
 * review tests show starts on 3.7.3 with SAP at 2.2.8. The full migration must update the runtime
 * attributes, the Mule extension entry, the POM versions and the logging setup. The runtime-only
 * migration is checked on both targets for the POM changes that depend on the parent version. Each
 * test sets the runtime on a mojo before execute, then inspects the files on disk or the summary
 * lines that the review goal collects.
 */
package org.mule.plugin.mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.mule.core.MuleRuntime;

public class MigrationMojoTest extends ExampleProjectTest {

    /**
     * Mule configuration files that must carry the target's EE-prefixed version after a migration.
     */
    private static final String[] MULE_CONFIG_FILES = {"src/main/app/endpoints.xml", "src/main/app/businessLogic.xml",
            "src/main/app/config.xml", "src/main/app/errorHandling.xml", "src/test/resources/flows/test-flows.xml"};

    @Test
    public void migrateRuntimeMovesTheWholeTemplate() throws Exception {
        MigrateRuntimeMojo mojo = new MigrateRuntimeMojo();
        mojo.setNewRuntime(MuleRuntime.MULE_3_8_1);
        mojo.execute();

        assertMule381Versions();
        String muleProject = read("mule-project.xml");
        // Only the SAP extension matches the artifactId, at its new version
        assertTrue(muleProject.contains("<muleExtension name=\"SAP\" qualifier=\"3.0.15\"/>"));
        // The number of split pieces minus one counts the muleExtension elements, so exactly one
        // must remain, and the Workday entry is not added.
        assertEquals(1, muleProject.split("<muleExtension").length - 1);

        String pom = read("pom.xml");
        // 1.3.5 is the parent POM version of MULE_3_8_1, and 2.0.0 is its first-version
        // convention.
        assertTrue(pom.contains("<version>1.3.5</version>"));
        assertTrue(pom.contains("<version>2.0.0</version>"));

        // The migration swaps log4j.properties for log4j2-test.xml and rewrites the example's
        // logger to use Log4j 2's LogManager.
        assertFalse(new File("src/test/resources/log4j.properties").exists());
        assertTrue(new File("src/test/resources/log4j2-test.xml").isFile());
        String test = read("src/test/java/org/mule/templates/BusinessLogicIT.java");
        assertTrue(test.contains("import org.apache.logging.log4j.LogManager;"));
        assertTrue(test.contains("LogManager.getLogger(BusinessLogicIT.class)"));
    }

    @Test
    public void migrateRuntimeOnlyToNewParentReplacesMulePlugin() throws Exception {
        // With parent 1.3.5, the POM must get the weave and mule-app-maven-plugin plugins and lose
        // the mule.version and munit.version properties.
        migrateRuntimeOnly(MuleRuntime.MULE_3_8_1);

        assertMule381Versions();

        String pom = read("pom.xml");
        assertTrue(pom.contains("<version>1.3.5</version>"));
        assertTrue(pom.contains("<artifactId>mule-plugin-weave</artifactId>"));
        assertTrue(pom.contains("<version>${munit.utils.version}</version>"));
        // The SAP JCo property takes 3.0.15, the SAP qualifier of MULE_3_8_1.
        assertTrue(pom.contains("<sap.jco.version>3.0.15</sap.jco.version>"));
        assertFalse(pom.contains("mule.version>"));
        assertFalse(pom.contains("munit.version>"));
        assertTrue(pom.contains("<groupId>org.mule.tools.maven</groupId>"));
        assertTrue(pom.contains("<artifactId>mule-app-maven-plugin</artifactId>"));
    }

    @Test
    public void migrateRuntimeOnlyLeavesMunitModuleWithoutVersion() throws Exception {
        String dependency = "<dependency><artifactId>munit-synchronize-module</artifactId></dependency>";
        // Adds an MUnit module dependency that has no version, just before the closing
        // dependencies tag.
        FileUtils.writeStringToFile(new File("pom.xml"), read("pom.xml").replace("</dependencies>", dependency + "</dependencies>"), "UTF-8");

        migrateRuntimeOnly(MuleRuntime.MULE_3_8_1);

        String pom = read("pom.xml");
        // The added dependency must come out exactly as written, with no version inserted.
        assertTrue(pom.contains(dependency));
        assertTrue(pom.contains("<version>${munit.utils.version}</version>"));
    }

    @Test
    public void migrateRuntimeOnlyToOldParentKeepsMulePluginAndSkipsMissingTestFlows() throws Exception {
        // Deleting the test flows file checks that migration copes with its absence and does not
        // recreate it.
        new File("src/test/resources/flows/test-flows.xml").delete();

        migrateRuntimeOnly(MuleRuntime.MULE_3_7_3);

        String pom = read("pom.xml");
        // 1.3.4 is the parent of MULE_3_7_3, on which the older maven-mule-plugin must remain.
        assertTrue(pom.contains("<version>1.3.4</version>"));
        assertTrue(pom.contains("<artifactId>maven-mule-plugin</artifactId>"));
        assertFalse(new File("src/test/resources/flows/test-flows.xml").exists());
    }

    @Test
    public void reviewTemplateOnItsRuntimeIsAllOk() throws Exception {
        List<String> summary = review(MuleRuntime.MULE_3_7_3);

        assertTrue(summary.contains("Runtime ID OK "));
        assertTrue(summary.contains("File AnypointTemplateLicense.pdf OK"));
        // Mule extensions, the three environments, common properties and the readme
        assertEquals(6, Collections.frequency(summary, "OK"));
        // No line may report a failure, a missing item or an unnecessary one.
        for (String line : summary) {
            assertFalse(line, line.contains("FAILED") || line.startsWith("Missing") || line.startsWith("Unnecessary"));
        }
    }

    @Test
    public void reviewTemplateOnAnotherRuntimeFails() throws Exception {
        List<String> summary = review(MuleRuntime.MULE_3_8_1);

        // Expected comes from the runtime under review, and Actual comes from the template's
        // mule-project.xml.
        assertTrue(summary.contains("Runtime ID FAILED: Expected: org.mule.tooling.server.3.8.1.ee Actual: org.mule.tooling.server.3.7.3.ee"));
        // 3.0.15 is the SAP qualifier of MULE_3_8_1, while the template still holds 2.2.8, the one
        // from MULE_3_7_3.
        assertTrue(summary.contains("Missing:\t\tSAP, 3.0.15"));
        assertTrue(summary.contains("Unnecessary:\tSAP, 2.2.8"));
    }

    /**
     * Sets the target runtime on the runtime-only goal before executing it.
     */
    private static void migrateRuntimeOnly(MuleRuntime runtime) throws Exception {
        MigrateRuntimeOnlyMojo mojo = new MigrateRuntimeOnlyMojo();
        mojo.setNewRuntime(runtime);
        mojo.execute();
    }

    /**
     * Checks the mule-project.xml attributes and the EE version of every listed config file, so it
     * fails if test-flows.xml has been deleted.
     */
    private static void assertMule381Versions() throws Exception {
        assertTrue(read("mule-project.xml").contains("runtimeId=\"org.mule.tooling.server.3.8.1.ee\" schemaVersion=\"3.8.1\""));
        for (String muleConfigFile : MULE_CONFIG_FILES) {
            assertTrue(muleConfigFile, read(muleConfigFile).contains("version=\"EE-3.8.1\""));
        }
    }

    /**
     * currentRuntime is the runtime the template is judged against, and the summary is read only
     * after execute.
     */
    private static List<String> review(MuleRuntime runtime) throws Exception {
        ReviewTemplateMojo mojo = new ReviewTemplateMojo();
        mojo.setCurrentRuntime(runtime);
        mojo.execute();
        return mojo.getReviewSummary();
    }
}
