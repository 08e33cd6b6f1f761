package esac.archive.csa.sl.server;

import org.junit.runner.RunWith;

import cucumber.api.CucumberOptions;
import cucumber.api.junit.Cucumber;

/*
 * Runs every feature against base.url through the step definitions
 */
@RunWith(Cucumber.class)
@CucumberOptions(features = "src/test/resources/features/", glue = "esac.archive.csa.sl.server", plugin = "pretty")
public class RunFeaturesTest {
}
