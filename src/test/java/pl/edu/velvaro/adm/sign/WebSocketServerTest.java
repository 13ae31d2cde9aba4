/*
 * Runs WebSocketServer's main in a separate headless JVM, with a temporary directory as both user
 * home and working directory, then checks the certificate in the keystore.jks found there.
 */
package pl.edu.velvaro.adm.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketServerTest {

	/** The first start, here without a desktop, makes the keystore before its first dialog ends it. */
	@Test
	void firstStartMakesALocalhostCertificateThatIsNoCa(@TempDir Path dir) throws Exception {
		// An empty public.der is placed in the working directory before the start.
		Files.write(dir.resolve("public.der"), new byte[0]);
		Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"),
				WebSocketServer.class.getName()).directory(dir.toFile()).inheritIO().start();
		// Only requires the process to end within 60 seconds; its exit code is not checked.
		assertTrue(start.waitFor(60, TimeUnit.SECONDS));
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(dir.resolve("keystore.jks"))) {
			keyStore.load(in, CertificateUtils.KEYSTORE_PASSWORD);
		}
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate("USOS-SIGN");
		// Exactly one SAN entry: type 2, a DNS name, with the value localhost.
		assertEquals(List.of(List.of(2, "localhost")), List.copyOf(certificate.getSubjectAlternativeNames()));
		// getBasicConstraints returns -1 when the certificate is not a CA.
		assertEquals(-1, certificate.getBasicConstraints());
	}
}
