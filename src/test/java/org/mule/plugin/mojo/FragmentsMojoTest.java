/*
 * Drives the fragment goals end to end on a fresh copy of the example project. Tests chain the
 * goals in the order they need. InitTemplatesMojo first produces the template files,
 * ApplyFragmentsMojo then fills the application XML from them, and CleanFragmentDelimitersMojo
 * removes the comment markers that apply left around each fragment. Other tests capture the
 * suggest goal's log output and check that a missing fragments file fails as a configuration
 * error.
 */
package org.mule.plugin.mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Test;

public class FragmentsMojoTest extends ExampleProjectTest {
	private static final String ERROR_HANDLING_XML = "src/main/app/errorHandling.xml";
	private static final String FRAGMENT_CODE = "<catch-exception-strategy name=\"Default_Exception_Strategy\"/>";

	@Test
	public void initTemplatesCreatesMissingTemplatesOnly() throws Exception {
		new InitTemplatesMojo().execute();

		// config.xml must become a verbatim template, while errorHandling.template must carry the
		// $errorHandler placeholder.
		assertEquals(read("src/main/app/config.xml"), read("templates/config.template"));
		assertTrue(read("templates/errorHandling.template").contains("$errorHandler"));
	}

	@Test
	public void applyFragmentsWithDelimitersThenCleanThem() throws Exception {
		String original = read(ERROR_HANDLING_XML);
		new InitTemplatesMojo().execute();

		new ApplyFragmentsMojo().execute();
		// Apply wraps the fragment code in begin and end comments named after the fragment.
		assertTrue(read(ERROR_HANDLING_XML).contains("<!--begin-fragment-errorHandler-->" + FRAGMENT_CODE + "<!--end-fragment-errorHandler-->"));

		new CleanFragmentDelimitersMojo().execute();
		// Removing the markers must give back exactly the content read at the start.
		assertEquals(original, read(ERROR_HANDLING_XML));
	}

	@Test
	public void applyFragmentsWithoutDelimiters() throws Exception {
		String original = read(ERROR_HANDLING_XML);
		new InitTemplatesMojo().execute();
		// Emptying the file shows that apply rebuilds it wholly from the template rather than
		// editing what is there.
		FileUtils.writeStringToFile(new File(ERROR_HANDLING_XML), "", "UTF-8");

		ApplyFragmentsMojo mojo = new ApplyFragmentsMojo();
		mojo.setSkipFragmentDelimiters(true);
		mojo.execute();

		assertEquals(original, read(ERROR_HANDLING_XML));
	}

	@Test
	public void suggestFragmentNamesTheFragmentsFoundInTheApp() throws Exception {
		final List<String> infos = new ArrayList<String>();
		SuggestFragmentMojo mojo = new SuggestFragmentMojo();
		// Records every info line instead of printing it, so the suggestions can be asserted on.
		mojo.setLog(new SystemStreamLog() {
			@Override
			public void info(CharSequence content) {
				infos.add(content.toString());
			}
		});

		mojo.execute();

		assertTrue(infos.contains("template-sap2sfdc-account-broadcast: fragment errorHandler can replace code in ./src/main/app/errorHandling.xml"));
		// No info line may mention rollbackHandler.
		assertFalse(infos.toString().contains("rollbackHandler"));
	}

	@Test
	public void missingFragmentsFileIsAConfigurationError() throws Exception {
		// Without the fragments file, even the clean goal must fail with the configuration parse
		// error message.
		new File("fragments/fragments.xml").delete();

		try {
			new CleanFragmentDelimitersMojo().execute();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("There has been an error parsing the configuration file: "));
		}
	}
}
