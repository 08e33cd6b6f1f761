package esac.archive.csa.sl.server;

import cucumber.api.java.After;
import cucumber.api.java.Before;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;

public class RetrieveMetadataStepDefs {

	private ArchiveService archive = null;
	private String json = "";

	@Before
	public void beforeScenario() {
		this.archive = new ArchiveService();
	}

	/*
	 * Check to see if CSA is running
	 */
	@Given("^The archive exists$")
	public void the_archive_exists() throws Throwable {
		// Check to see if CSA is running
		archive.isAlive();
		Assert.assertEquals("Response code should be HTTP 200", 200L, archive.getStatus());
	}

	@Given("^I have a dataset with id \"([^\"]*)\" in the archive$")
	public void i_have_a_dataset_with_id_in_the_archive(String id) throws Throwable {
		// Check to see if CSA is running
		archive.isAlive();
		Assert.assertEquals("Response code should be HTTP 200", 200L, archive.getStatus());
	}

	/*
	 * Retrieve metadata for dataset
	 */
	@When("^I retrieve metadata for a dataset with id \"([^\"]*)\"$")
	public void i_retrieve_metadata_for_a_dataset_with_id(String id) throws Throwable {
		String query = "DATASET.DATASET_ID=" + id + "&RESOURCE_CLASS=DATASET&SELECTED_FIELDS=DATASET&RETURN_TYPE=JSON";
		json = archive.getMetadataRequest(query);
	}

	/*
	 * Asserts the request http code
	 */
	@Then("^I should get a (\\d+) http response code$")
	public void i_should_get_a_http_response_code(int status) throws Throwable {
		Assert.assertEquals("Response code should be HTTP " + status, status, archive.getStatus());
	}

	/*
	 * Asserts the request json from a given fixture (file as parameter)
	 */
	@Then("^I should get a json response which matches \"([^\"]*)\"$")
	public void i_should_get_a_json_response_which_matches_for_dataset(String fixture) throws Throwable {
		String expected = IOUtils.toString(RetrieveMetadataStepDefs.class.getResource("/fixtures/" + fixture));
		Assert.assertEquals("JSON should equal expected fixture", expected, json);
	}

	/*
	 * Retrieve metadata for resource type
	 */
	@When("^I retrieve metadata for query and resource type \"([^\"]*)\"$")
	public void i_retrieve_metadata_for_query_and_resource_type(String query) throws Throwable {
		json = archive.getMetadataRequest(query);
	}

	/*
	 * Retrieve metadata for resource class
	 */
	@When("^I retrieve metadata using resource class \"([^\"]*)\"$")
	public void i_retrieve_metadata_using_resource_class(String resourceClass) throws Throwable {
		String query = "DATASET.DATASET_ID=CL_SP_ASP&RESOURCE_CLASS=" + resourceClass
				+ "&SELECTED_FIELDS=DATASET&RETURN_TYPE=JSON";
		json = archive.getMetadataRequest(query);
	}

	@After
	public void afterScenario() {
		archive.disconnect();
	}
}
