/*
 * Loads a properties file from the classpath once, when the class is initialised, and serves every
 * lookup from it for the rest of the run.
 */
package esac.archive.csa.sl.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesReader {
	private static final Log LOGGER = LogFactory.getLog(PropertiesReader.class);

    private static final Properties PROPERTIES = new Properties();

    private static final String PROPERTIES_FILE = "esac/archive/csa/sl/integration/integration.properties";
    
    static {
        ClassLoader loader =  Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream(PROPERTIES_FILE)) {
        	LOGGER.info("Loading properties file '" + PROPERTIES_FILE + "'");
            PROPERTIES.load(in);
        } catch (IOException e) {
        	LOGGER.error("Error loading properties file '" + PROPERTIES_FILE + "'", e);
        	// Failing class initialisation makes every later use of PropertiesReader fail with
        	// NoClassDefFoundError instead of returning missing values.
        	throw new ExceptionInInitializerError(e);
        }
        LOGGER.debug("Properties loaded: " + PROPERTIES);
    }

    private PropertiesReader() {}

    public static String getProperty(String key) {
        // Returns null for a key that is absent from the file.
        return PROPERTIES.getProperty(key);
    } 
}
