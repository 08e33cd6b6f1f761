/*
 * Drives HTTP requests against the archive server whose address comes from PropertiesReader, and
 * returns each response to the caller as text or as a stream. Every public request method opens a
 * new connection through doGet or doPost and stores it in the single uc field, so getStatus and
 * disconnect act on the most recent request. A static block installs process-wide HTTPS defaults
 * before any instance is used.
 */
package esac.archive.csa.sl.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ArchiveService {

	/**
	 * Replaced by every request, and read by getStatus, disconnect and the response readers, so
	 * one instance should not serve overlapping requests.
	 */
	private HttpURLConnection uc;

	private static X509TrustManager platformTrustManager;

	// SSL security features to allow https connections: this interface checks
	// certificates and hierarchies with the platform's trust manager.
	static {
		// Accepts only the host name localhost; for any other name this verifier returns false.
		HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession sslSession) {
				if (hostname.equals("localhost"))
					return true;
				return false;
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		// The wrapper reads platformTrustManager only when a handshake calls it, so creating it
		// before the field is assigned below works; if the factory lookup fails, the field stays
		// null and the default socket factory is not replaced.
		TrustManager[] trustCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return platformTrustManager.getAcceptedIssuers();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				platformTrustManager.checkClientTrusted(certs, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				platformTrustManager.checkServerTrusted(certs, authType);
			}
		} };

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// Index 0 is taken as the X509 manager of the default algorithm, which is built from
			// the platform's default trust store because the store passed is null.
			platformTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if CSA is running by accessing home page
	 */
	public void isAlive() throws IOException {
		String home = PropertiesReader.getProperty("app.home");
		doGet(getUrl(PropertiesReader.getProperty("base.url") + home));
	}

	/*
	 * Retrieves metadata as JSON
	 */
	public String getMetadataRequest(String query) throws IOException {
		doGet(getUrl(getServerUrl() + "/metadata-action?" + query));

		if (uc.getResponseCode() == 200) {
			InputStream is = uc.getInputStream();
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {
				return readAll(rd);
			}
		} else {
			// A non-200 reply may still carry a body on the error stream; when it has none, the
			// method returns an empty string instead of throwing.
			InputStream is = uc.getErrorStream();
			if (is == null)
				return "";
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {
				return readAll(rd);
			}
		}
	}

	/*
	 * Search for datasets
	 */
	public String doSearch(String request) throws MalformedURLException, IOException {
		doPost(getUrl(getServerUrl() + "/search-dataset-action"), request);

		if (uc.getResponseCode() == 200) {
			InputStream is = uc.getInputStream();
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {
				return readAll(rd);
			}
		} else {
			InputStream is = uc.getErrorStream();
			if (is == null)
				return "";
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {
				return readAll(rd);
			}
		}
	}
	
	/*
	 * Download
	 */
	public InputStream doDownload(String request) throws MalformedURLException, IOException {
		doGet(getUrl(getServerUrl() + "/product-action?" + request));

		if (uc.getResponseCode() == 200) {
			System.out.println("ContentType:" + uc.getContentType());
			return uc.getInputStream();
		} else {
			// May be null when the error reply has no body; the caller gets the stream unread and
			// must close it.
			return uc.getErrorStream();
		}
	}	

	public int getStatus() throws IOException {
		// Returns -1 before any request; otherwise getResponseCode blocks until the status line of
		// the last connection arrives.
		return (uc != null ? uc.getResponseCode() : -1);
	}

	private String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		// Appends one UTF-16 char per read call, so an empty body yields an empty string.
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	private void doPost(URL url, String request) throws MalformedURLException, IOException {
		uc = (HttpURLConnection) url.openConnection();
		uc.setDoOutput(true);
		uc.setRequestMethod("POST");
		uc.setRequestProperty("Content-Type", "application/json");

		// The body has to be written before the caller asks for the response code, because
		// HttpURLConnection allows no output after the response has been read.
		OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
		writer.write(request);
		writer.close();
	}

	private void doGet(URL url) throws MalformedURLException, IOException {
		uc = (HttpURLConnection) url.openConnection();
		uc.connect();
	}

	private URL getUrl(String url) throws MalformedURLException {
		return new URL(url);
	}

	private String getServerUrl() {
		return PropertiesReader.getProperty("base.url") + PropertiesReader.getProperty("app.context");
	}

	public void disconnect() {
		if (uc != null)
			uc.disconnect();
	}
}
