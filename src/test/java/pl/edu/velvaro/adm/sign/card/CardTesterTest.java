/*
 * Sends CARD_TEST through a fresh Client with different cards in the reader, or none, and checks
 * the final reply together with the STATUS texts that came before it.
 */
package pl.edu.velvaro.adm.sign.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.edu.velvaro.adm.sign.ServerTestSupport;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Card;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Client;

class CardTesterTest {

	/**
	 * The client is closed before returning, so statuses is complete when the caller checks it.
	 */
	private static Map<String, Object> cardTest(List<String> statuses) throws Exception {
		try (Client client = new Client()) {
			client.send(Map.of("id", "7", "type", "CARD_TEST"));
			return client.reply(statuses);
		}
	}

	@Test
	void reportsTheCertumCardAsConfigured() throws Exception {
		List<String> statuses = new ArrayList<>();
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR)) {
			assertEquals("SUCCESS", cardTest(statuses).get("type"));
		}
		// Checked after the card has been removed; the list was filled during cardTest.
		assertTrue(statuses.stream().anyMatch(s -> s.contains("POPRAWNIE") && s.contains("Certum")), statuses.toString());
	}

	@Test
	void reportsAKnownCardWithoutItsDriver() throws Exception {
		List<String> statuses = new ArrayList<>();
		try (Card card = new Card(ServerTestSupport.CRYPTO_CARD_ATR)) {
			assertEquals(-101, cardTest(statuses).get("errorCode"));
		}
		// Besides code -101, one status must contain both the NIE ZOSTAŁA text and the library
		// path.
		assertTrue(statuses.stream().anyMatch(s -> s.contains("NIE ZOSTAŁA") && s.contains("/usr/lib/ccs/libccpkip11.so")),
				statuses.toString());
	}

	@Test
	void reportsAnUnknownCard() throws Exception {
		List<String> statuses = new ArrayList<>();
		// A short ATR that is not one of ServerTestSupport's constants.
		try (Card card = new Card("3b00")) {
			assertEquals(-101, cardTest(statuses).get("errorCode"));
		}
		assertTrue(statuses.stream().anyMatch(s -> s.contains("NIE JEST")), statuses.toString());
	}

	@Test
	void reportsNoCard() throws Exception {
		// With no Card started the reader is empty, and the same code -101 comes back.
		assertEquals(-101, cardTest(new ArrayList<>()).get("errorCode"));
	}
}
