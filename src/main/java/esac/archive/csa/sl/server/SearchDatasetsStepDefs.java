/*
 * Cucumber steps that build JSON search requests from fixture templates, post them to the archive,
 * and assert on the status, the result count or the error text of the reply. Each scenario gets a
 * fresh ArchiveService. The Then steps read the response that the last When step stored in json.
 */
package esac.archive.csa.sl.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cucumber.api.java.After;
import cucumber.api.java.Before;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;

public class SearchDatasetsStepDefs {

	private ArchiveService archive = null;
	/**
	 * csRequest carries a half-filled cluster template from the first cluster step to the second.
	 */
	private String json = "", csRequest = "";

	@Before
	public void beforeScenario() {
		this.archive = new ArchiveService();
	}

	/*
	 * Search datasets by date interval
	 */
	@When("^I search for datasets with start date \"([^\"]*)\" and end date \"([^\"]*)\"$")
	public void i_search_for_datasets_with_start_date_and_end_date(String startTime, String endTime) throws Throwable {
		// Check to see if CSA is running
		archive.isAlive();

		String requestTemplate = IOUtils.toString(RetrieveMetadataStepDefs.class
				.getResource("/fixtures/search/request/search-dataset-by-date.json"));
		// String.replace swaps every occurrence of each placeholder, not only the first.
		String request = requestTemplate.replace("%%END_TIME%%", endTime);
		request = request.replace("%%START_TIME%%", startTime);

		json = archive.doSearch(request);
	}

	/*
	 * Asserts the request http code
	 */
	@Then("^I should get a http response code (\\d+)$")
	public void i_should_get_a_http_response_code(int status) throws Throwable {
		Assert.assertEquals("Response code should be HTTP " + status, status, archive.getStatus());
	}

	/*
	 * Asserts number of retrieved result items
	 */
	@Then("^I should have (\\d+) result items$")
	public void i_should_have_result_items(int numResultItems) throws Throwable {
		JsonNode root = new ObjectMapper().readTree(json);
		JsonNode results = root.get("data");
		// Both the length of the data array and the total field must equal the expected count, so
		// a reply whose total exceeds the items in data fails.
		Assert.assertEquals("Should be correct number of result items ", numResultItems, results.size());
		Assert.assertEquals("Should be correct number of result items ", numResultItems, root.get("total").asInt());
	}

	/*
	 * Search datasets using custom condition
	 */
	@When("^I search for datasets using a condition \"([^\"]*)\"$")
	public void i_search_for_datasets_using_a_condition(String condition) throws Throwable {
		// Check to see if CSA is running
		archive.isAlive();

		String requestTemplate = IOUtils.toString(RetrieveMetadataStepDefs.class
				.getResource("/fixtures/search/request/search-dataset-by-date.json"));
		// Every literal occurrence of inventory in the date template is replaced by the condition
		// text.
		String request = requestTemplate.replace("inventory", condition);

		json = archive.doSearch(request);
	}
	
	/*
	 * Asserts that the response contains the expected error text
	 */
	@Then("^I should get a json error response which matches$")
	public void i_should_get_a_json_error_response_which_matches(String expected) throws Throwable {
		// The expected text arrives as the step's doc string and only has to appear somewhere in
		// the response, not match it whole.
		boolean isContained = json.contains(expected);
		Assert.assertTrue("JSON should contain expected fixture: " + expected, isContained);
	}
	
	/*
	 * Search datasets by custom filter for Cluster database
	 */
	@When("^I search for datasets with cluster experiment list \"([^\"]*)\"$")
	public void i_search_for_datasets_with_cluster_experiment_list(String experiments) throws Throwable {		
		String requestTemplate = IOUtils.toString(RetrieveMetadataStepDefs.class
				.getResource("/fixtures/search/request/search-dataset-by-cluster.json"));
		csRequest = requestTemplate.replace("%%EXPERIMENTS%%", experiments);		
	}
	
	@When("^cluster measurement types \"([^\"]*)\"$")
	public void cluster_measurement_types(String measurementTypes) throws Throwable {
		// Needs the experiment-list step to have run earlier in the same scenario; otherwise
		// csRequest is still empty and an empty body is posted.
		csRequest = csRequest.replace("%%MEASUREMENT_TYPES%%", measurementTypes);
		json = archive.doSearch(csRequest);
	}	
	
	@After
	public void afterScenario() {
		archive.disconnect();
	}
}
