/*
 * Tests the running server end to end through ServerTestSupport: the static test page over HTTPS,
 * and the encrypted WebSocket protocol's replies to several message types. Each test opens its own
 * Client, and the shared server started by ServerTestSupport.port serves all of them.
 */
package pl.edu.velvaro.adm.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.edu.velvaro.adm.sign.ServerTestSupport.Card;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Client;

class CardServerEndpointTest {

	@Test
	void servesTheTestPageOverTls() throws Exception {
		HttpResponse<String> page = ServerTestSupport.httpClient().send(
				HttpRequest.newBuilder(URI.create("https://localhost:" + ServerTestSupport.port() + "/js/test.html")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		// The page served under /js must mention the /card WebSocket path.
		assertTrue(page.body().contains("/card"));
	}

	@Test
	void answersAnEncryptedElsMessageWithWindowsOnly() throws Exception {
		try (Client client = new Client()) {
			client.send(Map.of("id", "1", "type", "LOAD_DATA"));
			Map<String, Object> reply = client.reply();
			assertEquals("ERROR", reply.get("type"));
			// The ERROR reply echoes the request's id.
			assertEquals("1", reply.get("id"));
			// No Card is started in this test, and both message types get the same code, -116.
			assertEquals(-116, reply.get("errorCode"));
			client.send(Map.of("id", "2", "type", "PROLONG_CARD_WITH_STRUCTURE"));
			assertEquals(-116, client.reply().get("errorCode"));
		}
	}

	@Test
	void rejectsAnUnknownMessageType() throws Exception {
		try (Client client = new Client()) {
			client.send(Map.of("id", "1", "type", "NO_SUCH_TYPE"));
			Map<String, Object> reply = client.reply();
			assertEquals("ERROR", reply.get("type"));
			assertEquals(-113, reply.get("errorCode"));
		}
	}

	@Test
	void servesOneSessionAtATime() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client second = new Client()) {
			try (Client first = new Client()) {
				first.send(Map.of("id", "1", "type", "PDF_SIGNING", "content", "", "amount", 1, "which", 1));
				assertEquals("REQUEST_PIN", first.reply().get("type"));
				// While the first session waits for a PIN, the second one is answered with -117
				// and marked fatal.
				second.send(Map.of("id", "2", "type", "LOAD_DATA"));
				Map<String, Object> busy = second.reply();
				assertEquals(-117, busy.get("errorCode"));
				assertEquals(true, busy.get("fatal"));
			}
			// Once the first client has closed, the second session is served again and gets the
			// same -116 as LOAD_DATA elsewhere in these tests.
			second.send(Map.of("id", "3", "type", "LOAD_DATA"));
			assertEquals(-116, second.reply().get("errorCode"));
		}
	}
}
