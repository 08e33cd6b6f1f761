// Stand-in for the archive server, which can't be had here: a small HTTP server that answers the
// home page, /metadata-action, /search-dataset-action and /product-action from its own catalogue
// (data/catalogue.json) and CEF files (data/cef/). It takes base.url's port, app.context and
// app.home from the project's integration.properties (first argument); the data folder is the second.
package esac.archive.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ArchiveStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String TABLE = "DATASET";

	private static JsonNode catalogue;
	private static Path cefFolder;

	/*
	 * An answer with an error status and a JSON body that says what was wrong
	 */
	private static class Failure extends RuntimeException {
		private final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
			settings.load(in);
		}
		catalogue = MAPPER.readTree(Paths.get(args[1], "catalogue.json").toFile());
		cefFolder = Paths.get(args[1], "cef");

		URL base = new URL(settings.getProperty("base.url"));
		String context = settings.getProperty("app.context");
		HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		String home = settings.getProperty("app.home");
		server.createContext(home, guarded(exchange -> {
			if (!exchange.getRequestURI().getPath().equals(home))
				throw new Failure(404, "Not found: " + exchange.getRequestURI().getPath());
			send(exchange, 200, "text/html", "<html><body><h1>Archive stand-in</h1></body></html>".getBytes(UTF_8));
		}));
		server.createContext(context + "/metadata-action", guarded(ArchiveStandIn::metadata));
		server.createContext(context + "/search-dataset-action", guarded(ArchiveStandIn::search));
		server.createContext(context + "/product-action", guarded(ArchiveStandIn::product));
		server.start();
		System.out.println("Archive stand-in listening on " + base + home);
	}

	private static HttpHandler guarded(HttpHandler handler) {
		return exchange -> {
			try {
				handler.handle(exchange);
			} catch (Failure failure) {
				ObjectNode error = MAPPER.createObjectNode().put("error", failure.getMessage());
				send(exchange, failure.status, "application/json", (error + "\n").getBytes(UTF_8));
			}
		};
	}

	/*
	 * GET ?RESOURCE_CLASS=DATASET&SELECTED_FIELDS=DATASET[.FIELD],...&RETURN_TYPE=JSON&DATASET.FIELD=value...
	 */
	private static void metadata(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String resourceClass = query.remove("RESOURCE_CLASS");
		if (!TABLE.equals(resourceClass))
			throw new Failure(400, "Unknown RESOURCE_CLASS: " + resourceClass);
		String returnType = query.remove("RETURN_TYPE");
		if (!"JSON".equals(returnType))
			throw new Failure(400, "Unknown RETURN_TYPE: " + returnType);

		List<String> fields = new ArrayList<>();
		for (String selected : Objects.toString(query.remove("SELECTED_FIELDS"), TABLE).split(","))
			if (selected.equals(TABLE))
				fields.addAll(datasetFields());
			else
				fields.add(field(selected, "field"));

		List<JsonNode> found = datasets();
		for (Map.Entry<String, String> condition : query.entrySet()) {
			String field = field(condition.getKey(), "field");
			found.removeIf(dataset -> !dataset.path(field).asText().equals(condition.getValue()));
		}
		sendDatasets(exchange, found, fields);
	}

	/*
	 * POST {"conditions": [{"name": "inventory", "start": time, "end": time},
	 * {"name": "DATASET.FIELD", "values": "a,b"}, ...]}
	 */
	private static void search(HttpExchange exchange) throws IOException {
		JsonNode request = MAPPER.readTree(exchange.getRequestBody());
		List<JsonNode> found = datasets();
		for (JsonNode condition : request.path("conditions")) {
			String name = condition.path("name").asText();
			if (name.equals("inventory")) {
				Instant start = instant(condition.path("start").asText());
				Instant end = instant(condition.path("end").asText());
				found.removeIf(dataset -> files(dataset, start, end).isEmpty());
			} else {
				String field = field(name, "condition");
				List<String> values = Arrays.asList(condition.path("values").asText().split(","));
				found.removeIf(dataset -> !values.contains(dataset.path(field).asText()));
			}
		}
		sendDatasets(exchange, found, datasetFields());
	}

	/*
	 * GET ?DATASET_ID=id&START_DATE=time&END_DATE=time: a tar of the dataset's CEF files in the interval
	 */
	private static void product(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String id = query.get("DATASET_ID");
		JsonNode dataset = null;
		for (JsonNode candidate : catalogue)
			if (candidate.path("DATASET_ID").asText().equals(id))
				dataset = candidate;
		if (dataset == null)
			throw new Failure(404, "Unknown DATASET_ID: " + id);
		List<JsonNode> files = files(dataset, instant(query.get("START_DATE")), instant(query.get("END_DATE")));

		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
			for (JsonNode file : files) {
				String name = file.path("NAME").asText();
				byte[] content = Files.readAllBytes(cefFolder.resolve(name));
				TarArchiveEntry entry = new TarArchiveEntry("download/" + id + "/" + name);
				entry.setSize(content.length);
				out.putArchiveEntry(entry);
				out.write(content);
				out.closeArchiveEntry();
			}
		}
		send(exchange, 200, "application/x-tar", tar.toByteArray());
	}

	/*
	 * The dataset's files whose time span meets the interval, in catalogue order
	 */
	private static List<JsonNode> files(JsonNode dataset, Instant start, Instant end) {
		List<JsonNode> files = new ArrayList<>();
		for (JsonNode file : dataset.path("FILES"))
			if (Instant.parse(file.path("START").asText()).isBefore(end)
					&& Instant.parse(file.path("END").asText()).isAfter(start))
				files.add(file);
		return files;
	}

	private static List<JsonNode> datasets() {
		List<JsonNode> datasets = new ArrayList<>();
		catalogue.forEach(datasets::add);
		return datasets;
	}

	private static List<String> datasetFields() {
		List<String> fields = new ArrayList<>();
		catalogue.get(0).fieldNames().forEachRemaining(fields::add);
		fields.remove("FILES");
		return fields;
	}

	/*
	 * The dataset field that DATASET.FIELD names
	 */
	private static String field(String name, String kind) {
		String field = name.substring(name.indexOf('.') + 1);
		if (!name.equals(TABLE + "." + field) || !datasetFields().contains(field))
			throw new Failure(400, "Unknown " + kind + ": " + name);
		return field;
	}

	private static Instant instant(String text) {
		try {
			return Instant.parse(text);
		} catch (DateTimeParseException | NullPointerException e) {
			throw new Failure(400, "Missing or unparsable date: " + text);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
			}
		return query;
	}

	/*
	 * 200 with {"data": [the datasets' fields], "total": n}
	 */
	private static void sendDatasets(HttpExchange exchange, List<JsonNode> datasets, List<String> fields)
			throws IOException {
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode data = answer.putArray("data");
		for (JsonNode dataset : datasets) {
			ObjectNode row = data.addObject();
			for (String field : fields)
				row.set(field, dataset.get(field));
		}
		answer.put("total", datasets.size());
		String json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(answer) + "\n";
		send(exchange, 200, "application/json", json.getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
