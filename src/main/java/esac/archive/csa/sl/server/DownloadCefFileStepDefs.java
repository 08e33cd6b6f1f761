/*
 * Cucumber steps that check a CEF dataset download from the archive against a tar fixture. A fresh
 * ArchiveService is created before each scenario and disconnected after it. The Given step probes
 * the home page, and the When step requests the product and keeps the response as a tar stream.
 * The Then steps read the status of that same connection and walk both archives entry by entry.
 */
package esac.archive.csa.sl.server;

import cucumber.api.java.After;
import cucumber.api.java.Before;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Assert;

public class DownloadCefFileStepDefs {

	private ArchiveService archive = null;
	private TarArchiveInputStream tarOutput = null;
	private String FOLDER_SEPARATOR_CHAR = "/";

	@Before
	public void beforeScenario() {
		this.archive = new ArchiveService();
	}

	@Given("^I have a dataset with id \"([^\"]*)\"$")
	public void i_have_a_dataset_with_id(String id) throws Throwable {
		// Check to see if CSA is running
		archive.isAlive();
		// Comparing against 200L widens getStatus to long, so the long overload of assertEquals is
		// used; -1 would mean no request was made.
		Assert.assertEquals("Response code should be HTTP 200", 200L, archive.getStatus());
	}

	@When("^I download a dataset with id \"([^\"]*)\" and start_date \"([^\"]*)\" and end_date \"([^\"]*)\"$")
	public void i_download_a_dataset_with_id_and_start_date_and_end_date(String id, String start_date,
			String end_date) throws Throwable {
		String query = "DATASET_ID=" + id + "&START_DATE=" + start_date + "&END_DATE=" + end_date;
		InputStream file = archive.doDownload(query);
		// The stream is only wrapped here; the tar comparison step consumes it later, so that step
		// must run after this one in the scenario.
		tarOutput = new TarArchiveInputStream(file);
	}
	
	@Then("^I should obtain a (\\d+) http response code$")
	public void i_should_obtain_a_http_response_code(int status) throws Throwable {
		Assert.assertEquals("Response code should be HTTP " + status, status, archive.getStatus());
	}

	@Then("^I should get a tar file that contains the same files as \"([^\"]*)\"$")
	public void i_should_get_a_tar_file_that_contains_the_same_files_as(String fixture) throws Throwable {
		InputStream expected = DownloadCefFileStepDefs.class.getResourceAsStream("/fixtures/" + fixture);
		TarArchiveInputStream tarExpected = new TarArchiveInputStream(expected);
		TarArchiveEntry currentExpectedEntry = tarExpected.getNextTarEntry();
		String expectedCefFileName = "";
		Assert.assertTrue("Expected tar file is empty: ", currentExpectedEntry != null);

		TarArchiveEntry currentOutputEntry = tarOutput.getNextTarEntry();
		String outputCefFileName = "";
		Assert.assertTrue("Ouput tar file is empty: ", currentOutputEntry != null);

		BufferedReader brExpected = null;
		BufferedReader brOutput = null;
		int counter = 0;
		// Entries are paired in order, and only their names (with the first directory stripped)
		// and sizes are compared; the readers wrap the tar streams but are never read, so file
		// contents are not checked.
		while (currentExpectedEntry != null && currentOutputEntry != null) {
			brExpected = new BufferedReader(new InputStreamReader(tarExpected));
			expectedCefFileName = getInnerDirAndFileName(currentExpectedEntry.getName());
			System.out.println("For expected File = " + expectedCefFileName + " -> Size: " + currentExpectedEntry.getSize());

			brOutput = new BufferedReader(new InputStreamReader(tarOutput));
			outputCefFileName = getInnerDirAndFileName(currentOutputEntry.getName()); 
			System.out.println("For output File = " + outputCefFileName + " -> Size: " + currentOutputEntry.getSize());

			Assert.assertEquals("File names inside tar are not the same: " + expectedCefFileName + " - " + outputCefFileName,
					expectedCefFileName, outputCefFileName);
			Assert.assertEquals("File sizes inside tar are not the same: " + currentExpectedEntry.getSize() + " - " + currentOutputEntry.getSize(),
					currentExpectedEntry.getSize(), currentOutputEntry.getSize());		
			
			currentExpectedEntry = tarExpected.getNextTarEntry();
			currentOutputEntry = tarOutput.getNextTarEntry();
			counter++;
		}
		
		// Closing a reader also closes the tar stream it wraps.
		if (brExpected != null) brExpected.close();
		if (brOutput != null) brOutput.close();
		Assert.assertTrue("The inner files were not processed: ", counter > 0);
		// Passes only when both archives ran out on the same iteration, that is, when they hold
		// the same number of entries.
		Assert.assertTrue("Tar files do not hold the same number of files: ",
				currentExpectedEntry == null && currentOutputEntry == null);
	}
	
	public String getInnerDirAndFileName(String tarPath) {
		// Strips everything up to and including the first slash, so root/sub/a.cef gives
		// sub/a.cef; with no slash, indexOf returns -1, the index becomes 0 and the whole name is
		// kept.
		int innerDirIndex = tarPath.indexOf(FOLDER_SEPARATOR_CHAR) + 1;
		return tarPath.substring(innerDirIndex);
	}
	
	@After
	public void afterScenario() {
		archive.disconnect();
	}
}
