package esac.archive.csa.sl.server;

import org.junit.Assert;
import org.junit.Test;

/*
 * The tar comparison against the archive (or its stand-in) at base.url
 */
public class DownloadCefFileStepDefsTest {

	@Test
	public void aTarWithFewerFilesThanTheFixtureFails() throws Throwable {
		DownloadCefFileStepDefs steps = new DownloadCefFileStepDefs();
		steps.beforeScenario();
		// Two of the fixture's three files
		steps.i_download_a_dataset_with_id_and_start_date_and_end_date("CL_SP_ASP", "2001-02-01T12:00:00Z",
				"2001-02-02T12:00:00Z");
		AssertionError error = Assert.assertThrows(AssertionError.class,
				() -> steps.i_should_get_a_tar_file_that_contains_the_same_files_as("download/CL_SP_ASP.tar"));
		Assert.assertTrue(error.getMessage(), error.getMessage().startsWith("Tar files do not hold the same number of files"));
		steps.afterScenario();
	}
}
