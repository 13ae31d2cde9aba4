/*
 * Signs freshly made one-page PDFs through the server and checks the CMS signatures that come
 * back. pdfMessage builds a PDF_SIGNING message with the document Base64-encoded and an optional
 * PIN. assertSigned decodes the reply, takes the last signature dictionary and verifies its CMS
 * SignedData against the signed byte ranges with the embedded certificate. The tests cover a
 * two-document series with one PIN, a PIN requested afterwards, a wrong PIN, and a damaged
 * document.
 */
package pl.edu.velvaro.adm.sign.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import pl.edu.velvaro.adm.sign.ServerTestSupport;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Card;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Client;

class PITPdfSignerTest {
	private static Map<String, Object> pdfMessage(String id, int which, int amount, String pin) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		// which and amount are sent as given, for example 1 and 2 for the first of the series
		// test's two documents; a HashMap lets the caller add a PIN or replace content.
		Map<String, Object> message = new HashMap<>(Map.of("id", id, "type", "PDF_SIGNING", "which", which,
				"amount", amount, "content", Base64.getEncoder().encodeToString(pdf.toByteArray())));
		if (pin != null) {
			message.put("PIN", pin);
		}
		return message;
	}

	private static void assertSigned(Map<String, Object> reply) throws Exception {
		assertEquals("SUCCESS", reply.get("type"), reply.toString());
		byte[] pdf = Base64.getDecoder().decode((String) reply.get("content"));
		try (PDDocument document = PDDocument.load(pdf)) {
			PDSignature signature = document.getLastSignatureDictionary();
			// The detached CMS is checked against getSignedContent, which returns the bytes
			// covered by the signature's byte range.
			CMSSignedData cms = new CMSSignedData(
					new CMSProcessableByteArray(signature.getSignedContent(pdf)),
					new ByteArrayInputStream(signature.getContents(pdf)));
			// Takes the first signer and the certificate that matches its SID.
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder certificate =
					(X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertEquals("CN=USOS SIGN test", certificate.getSubject().toString());
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		}
	}

	@Test
	void signsEachDocumentOfASeriesWithOnePin() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			client.send(pdfMessage("1", 1, 2, "1234"));
			assertSigned(client.reply());
			// The second message carries no PIN, so a SUCCESS reply shows that the first message's
			// PIN was kept for the series.
			client.send(pdfMessage("2", 2, 2, null));
			assertSigned(client.reply());
		}
	}

	@Test
	void asksForThePinWhenItWasNotSent() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			client.send(pdfMessage("1", 1, 1, null));
			assertEquals("REQUEST_PIN", client.reply().get("type"));
			// A separate PIN message answers REQUEST_PIN and yields the signed document.
			client.send(Map.of("id", "2", "type", "PIN", "PIN", "1234"));
			assertSigned(client.reply());
		}
	}

	@Test
	void refusesAWrongPin() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			client.send(pdfMessage("1", 1, 1, "0000"));
			assertEquals(-112, client.reply().get("errorCode"));
		}
	}

	@Test
	void reportsADamagedDocumentAndDeletesItsTemporaryFiles() throws Exception {
		File temporary = new File(System.getProperty("java.io.tmpdir"));
		// Counts temporary files whose names start with pit before and after the test; equal
		// counts mean the failed signing left none behind.
		int files = temporary.list((folder, name) -> name.startsWith("pit")).length;
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			Map<String, Object> message = pdfMessage("1", 1, 1, "1234");
			// Valid Base64 of text that only starts like a PDF header, so parsing the document
			// fails.
			message.put("content", Base64.getEncoder().encodeToString("%PDF-1.4 damaged".getBytes()));
			client.send(message);
			assertEquals(-114, client.reply().get("errorCode"));
		}
		assertEquals(files, temporary.list((folder, name) -> name.startsWith("pit")).length);
	}
}
