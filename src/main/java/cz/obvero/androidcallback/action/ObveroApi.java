package cz.obvero.androidcallback.action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One request to the Obvero web API. The base address is the system property obvero.api.url.
 * User and password go with every request, in the form body of a POST and in the query
 * otherwise. A connection that fails gives "local_exception", the text that the activity matches.
 */
class ObveroApi {

	static final String LOCAL_EXCEPTION = "local_exception";

	private static final int TIMEOUT_MS = 15000;

	private final String user;
	private final String password;

	ObveroApi(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * params are name and value pairs. Returns the answer's body, trimmed, whatever its status.
	 */
	String request(String method, String path, String... params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			appendParam(query, "user", user);
			appendParam(query, "password", password);
			for (int i = 0; i + 1 < params.length; i += 2)
				appendParam(query, params[i], params[i + 1]);

			String base = System.getProperty("obvero.api.url", "https://www.obvero.cz/api/v1/");
			boolean post = method.equals("POST");
			connection = (HttpURLConnection) new URL(base + path + (post ? "" : "?" + query)).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			if (in == null)
				return LOCAL_EXCEPTION;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return LOCAL_EXCEPTION;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void appendParam(StringBuilder query, String name, String value) throws IOException {
		if (query.length() > 0)
			query.append('&');
		query.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}
}
