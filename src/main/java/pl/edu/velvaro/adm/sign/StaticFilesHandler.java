/*
 * Grizzly handler that serves /test.html as HTML and any path ending in .js as JavaScript with
 * open CORS headers, reading both from classpath resources. Other paths return without a body
 * being written.
 */
package pl.edu.velvaro.adm.sign;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

public class StaticFilesHandler extends HttpHandler {
	private static final String TEST_HTML = "/test.html";

	@Override
	public void service(Request request, Response response) throws Exception {
		String path = request.getPathInfo();
		if (path.equals(TEST_HTML)) {
			showTest(response);
			return;
		}
		String extension = "";
		// Only a dot after index 0 counts: for /app.js, i is 4 and the extension is js, while a
		// path with no dot leaves the extension empty.
		int i = path.lastIndexOf('.');
		if (i > 0) {
			extension = path.substring(i + 1);
		}
		if (!extension.equals("js")) {
			// Requests for anything other than JavaScript return with nothing written to the
			// response.
			return;
		}
		response.setContentType("text/javascript");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		// Lets a page from any origin load the script.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type");
		
		writeFile(path, response);
	}

	private void showTest(Response response) throws IOException {
		response.setContentType("text/html");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		writeFile(TEST_HTML, response);
	}

	private void writeFile(String path, Response response) throws IOException {
		// The request path goes straight to getResourceAsStream, where a leading slash resolves it
		// from the classpath root; a missing resource gives null and a 404.
		InputStream inputStream = getClass().getResourceAsStream(path);
		if (inputStream == null) {
			response.sendError(404);
			return;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			String line;
			// Text is copied line by line, so the original line endings become the platform
			// separator, and one is also appended after the last line.
			while ((line = r.readLine()) != null) {
				response.getWriter().write(line);
				response.getWriter().write(System.lineSeparator());
			}
		}
	}
}
