/*
 * Gives the endpoint test classes helpers that call a path on the running server, check the status
 * and read the body as text, a JSON array, a JSON object or a list of ids. The server field is
 * static, so later test classes in the same JVM reuse the server the first one started; this class
 * never stops it.
 */
package as.asac.ws.application;

import as.asac.ws.stub.StandInPortal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.BeforeClass;

/**
 * Starts the stand-in portal once, on a free port with the shipped content, and calls the
 * module over HTTP.
 */
public abstract class StandInPortalTestCase {

	@BeforeClass
	public static void startPortal() throws Exception {
		if (_server == null) {
			_server = StandInPortal.start(0, "stubs/portal.json");
		}
	}

	protected static HttpURLConnection call(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(StandInPortal.baseURL(_server) + path).openConnection();

		// Redirects are not followed, so tests can read the 302 status and its Location header.
		connection.setInstanceFollowRedirects(false);
		// Asks for es-ES, which the Spanish values expected by the tests rely on.
		connection.setRequestProperty("Accept-Language", "es-ES");

		return connection;
	}

	protected static String get(String path, int status) throws Exception {
		HttpURLConnection connection = call(path);

		// A wrong status fails the test with the path as the message.
		org.junit.Assert.assertEquals(path, status, connection.getResponseCode());

		// Error statuses have their body in the error stream, which can be null; that case gives
		// an empty string.
		InputStream inputStream = (status < 400) ? connection.getInputStream() : connection.getErrorStream();

		if (inputStream == null) {
			return "";
		}

		try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name())) {
			// The \A delimiter makes the whole stream one token. An empty body gives the empty
			// string.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	protected static JSONArray getArray(String path) throws Exception {
		return new JSONArray(get(path, 200));
	}

	/**
	 * The values of that key in the JSON array at the path, in order.
	 */
	protected static List<String> getIds(String path, String key) throws Exception {
		JSONArray array = getArray(path);
		List<String> ids = new ArrayList<>();

		for (int i = 0; i < array.length(); i++) {
			ids.add(array.getJSONObject(i).getString(key));
		}

		return ids;
	}

	protected static JSONObject getObject(String path) throws Exception {
		return new JSONObject(get(path, 200));
	}

	private static Server _server;

}
