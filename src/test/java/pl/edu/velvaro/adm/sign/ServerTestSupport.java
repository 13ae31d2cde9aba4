/*
 * Starts one server for the whole test JVM and gives tests a TLS HTTP client, an encrypted
 * WebSocket client and a smart card run as a separate process. port lazily makes a client RSA key
 * pair, writes its public key to public.der and creates a fresh keystore with keytool. It then
 * builds an SSLContext that trusts that keystore, picks a free port, starts
 * WebSocketServer.runServer on a daemon thread and waits until the port accepts connections.
 * Client encrypts each outgoing JSON message with Aes and then Rsa under the server key from the
 * first message, and decrypts replies with the client private key. Card runs VirtualCard.java and
 * waits for the first reader to see the card.
 */
package pl.edu.velvaro.adm.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import pl.edu.velvaro.adm.sign.message.WebSocketEncodedMessage;
import pl.edu.velvaro.adm.sign.security.Aes;
import pl.edu.velvaro.adm.sign.security.Rsa;

/**
 * One server for all tests (WebSocketServer.runServer with a keytool keystore and a client key),
 * a wss client speaking the encrypted protocol, and the stand-in card (stubs/VirtualCard.java).
 */
public final class ServerTestSupport {
	/**
	 * ATR strings handed to Card, which passes them to the VirtualCard.java process.
	 */
	public static final String CERTUM_ATR = "3bbb1800c01031fe4580670412b00303000081053c";
	public static final String CRYPTO_CARD_ATR = "3b9f94801fc30068104405014649534531c807900018";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static KeyPair clientKeys;
	private static SSLContext sslContext;
	/**
	 * Zero means the server has not been started; once set, later calls return it without starting
	 * again.
	 */
	private static int port;

	private ServerTestSupport() {
	}

	/**
	 * synchronized so that concurrent first calls start only one server.
	 */
	public static synchronized int port() throws Exception {
		if (port == 0) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			clientKeys = generator.generateKeyPair();
			// Written to the working directory and given to runServer; Client.reply decrypts the
			// server's messages with the matching private key.
			Path keyFile = Files.write(Path.of("public.der"), clientKeys.getPublic().getEncoded());
			// Deleted first, because keytool -genkeypair fails when the alias already exists in
			// the keystore.
			Files.deleteIfExists(Path.of(CertificateUtils.getKeystoreFile()));
			Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "USOS-SIGN",
					"-keyalg", "RSA", "-keystore", CertificateUtils.getKeystoreFile(),
					"-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost").inheritIO().start();
			// keytool must exit with 0, otherwise the test fails before the server starts.
			assertEquals(0, keytool.waitFor());
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream in = new FileInputStream(CertificateUtils.getKeystoreFile())) {
				// Loaded with CertificateUtils.KEYSTORE_PASSWORD, which must match the -storepass
				// given to keytool above.
				keyStore.load(in, CertificateUtils.KEYSTORE_PASSWORD);
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The keystore's own self-signed certificate is the only trust anchor, so the clients
			// trust exactly the server's certificate.
			trust.init(keyStore);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trust.getTrustManagers(), null);
			try (ServerSocket free = new ServerSocket(0)) {
				// Binding port 0 picks a free port, which is released when this socket closes so
				// that the server can bind it.
				port = free.getLocalPort();
			}
			Thread server = new Thread(() -> WebSocketServer.runServer("127.0.0.1", port, keyFile.toString()));
			// A daemon thread, so the JVM can exit after the tests without stopping the server.
			server.setDaemon(true);
			server.start();
			// Tries up to 100 times, 100 ms apart, so about 10 seconds before failing; a
			// successful TCP connect means the server is listening.
			for (int i = 0; ; i++) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					assertTrue(i < 100, "the server did not start");
					Thread.sleep(100);
				}
			}
		}
		return port;
	}

	public static HttpClient httpClient() throws Exception {
		port();
		// port() is called so that sslContext is initialized.
		return HttpClient.newBuilder().sslContext(sslContext).build();
	}

	/** A client of wss://localhost:port/card that holds the server's key. */
	public static class Client implements WebSocket.Listener, AutoCloseable {
		private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		private final CompletableFuture<Void> closed = new CompletableFuture<>();
		private final StringBuilder part = new StringBuilder();
		private final WebSocket webSocket;
		private final PublicKey serverKey;

		public Client() throws Exception {
			webSocket = httpClient().newWebSocketBuilder()
					.buildAsync(URI.create("wss://localhost:" + port + "/card"), this).get(10, TimeUnit.SECONDS);
			// The first text message must be JSON holding publicKey, and the constructor waits up
			// to 60 seconds for it.
			String publicKey = (String) MAPPER.readValue(next(), Map.class).get("publicKey");
			assertNotNull(publicKey);
			// The regex strips PEM marker lines such as -----BEGIN PUBLIC KEY----- before the key
			// text is parsed.
			serverKey = Rsa.stringToPublicKey(publicKey.replaceAll("-----[A-Z ]+-----", ""));
		}

		public void send(Map<String, Object> message) throws Exception {
			WebSocketEncodedMessage encoded =
					Rsa.encryptMessage(Aes.encryptData(ConnectionUtils.objectToJson(message)), serverKey);
			webSocket.sendText(ConnectionUtils.objectToJson(encoded), true).get(10, TimeUnit.SECONDS);
		}

		/** The next message that is not STATUS; the contents of the STATUS ones before it go to statuses. */
		@SuppressWarnings("unchecked")
		public Map<String, Object> reply(List<String> statuses) throws Exception {
			while (true) {
				WebSocketEncodedMessage encoded = ConnectionUtils.parseJson(next(), WebSocketEncodedMessage.class);
				Map<String, Object> message = MAPPER.readValue(
						Aes.decryptData(Rsa.decryptMessage(encoded, clientKeys.getPrivate())), Map.class);
				// STATUS messages are collected and skipped, and any other type ends the loop.
				if (!"STATUS".equals(message.get("type"))) {
					return message;
				}
				statuses.add((String) message.get("content"));
			}
		}

		public Map<String, Object> reply() throws Exception {
			return reply(new ArrayList<>());
		}

		private String next() throws InterruptedException {
			// Waits at most 60 seconds; null means nothing arrived, and the test fails.
			String message = received.poll(60, TimeUnit.SECONDS);
			assertNotNull(message, "no message from the server");
			return message;
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			// Fragments are joined until last is true, then the whole message is queued and the
			// buffer is emptied.
			part.append(data);
			if (last) {
				received.add(part.toString());
				part.setLength(0);
			}
			// Requests the next message; the JDK WebSocket delivers nothing further until request
			// is called.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closed.complete(null);
			return null;
		}

		@Override
		public void close() throws Exception {
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
			// Waits for the server's close so that the next test starts only after this session
			// has ended.
			closed.get(10, TimeUnit.SECONDS);
		}
	}

	/** The stand-in card in the first virtual reader, until closed. */
	public static class Card implements AutoCloseable {
		private final Process process;

		public Card(String atr) throws Exception {
			// Runs the single-file source with this JVM's own java launcher, using a path relative
			// to the working directory.
			process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"../stubs/VirtualCard.java", atr).inheritIO().start();
			// Waits up to 30 seconds until the first reader reports a card.
			assertTrue(firstReader().waitForCardPresent(30_000), "the card was not inserted");
		}

		@Override
		public void close() throws Exception {
			// Ends the process and waits for it to exit, then waits up to 10 seconds until the
			// reader no longer reports a card.
			process.destroy();
			process.waitFor();
			assertTrue(firstReader().waitForCardAbsent(10_000), "the card was not removed");
		}
	}

	public static CardTerminal firstReader() throws Exception {
		// Always the default factory's first terminal; get(0) throws when no terminal is listed.
		return TerminalFactory.getDefault().terminals().list().get(0);
	}
}
