/*
 * Sends XML_SIGNING messages for a small fixed document and validates the returned XMLDSig
 * signature with the certificate embedded in it. xmlMessage Base64-encodes the document and adds
 * the isAggregated flag and an optional PIN. assertSigned parses the reply namespace-aware, reads
 * the first Signature and X509Certificate elements, checks the subject and validates the
 * signature. The tests check that the enveloped form keeps protokol as the root with Signature
 * last, and that the enveloping form puts Signature at the root. They also check that a DOCTYPE
 * naming a DTD file does not stop signing and that a missing PIN is requested.
 */
package pl.edu.velvaro.adm.sign.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.edu.velvaro.adm.sign.ServerTestSupport;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Card;
import pl.edu.velvaro.adm.sign.ServerTestSupport.Client;

class PITXMLSignerTest {
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><protokol><ocena>5</ocena></protokol>";
	private static Map<String, Object> xmlMessage(boolean isAggregated, String pin) {
		Map<String, Object> message = new HashMap<>(Map.of("id", "1", "type", "XML_SIGNING", "isAggregated", isAggregated,
				"content", Base64.getEncoder().encodeToString(XML.getBytes(StandardCharsets.UTF_8))));
		if (pin != null) {
			message.put("PIN", pin);
		}
		return message;
	}

	/** Validates the signature with the certificate it carries, the token's; returns the signed document. */
	private static Document assertSigned(Map<String, Object> reply) throws Exception {
		assertEquals("SUCCESS", reply.get("type"), reply.toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed both for getElementsByTagNameNS and for the validator to
		// find the ds elements.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(Base64.getDecoder().decode((String) reply.get("content"))));
		Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(
						document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent())));
		assertEquals("CN=USOS SIGN test", certificate.getSubjectX500Principal().getName());
		// Validation uses the key from the embedded certificate, whose subject was checked just
		// above.
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		return document;
	}

	@Test
	void appendsAnEnvelopedSignatureToTheRoot() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			client.send(xmlMessage(false, "1234"));
			Element root = assertSigned(client.reply()).getDocumentElement();
			assertEquals("protokol", root.getLocalName());
			// The signature is appended after the root's existing children.
			assertEquals("Signature", root.getLastChild().getLocalName());
		}
	}

	@Test
	void wrapsTheDocumentInAnEnvelopingSignature() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			client.send(xmlMessage(true, "1234"));
			Element root = assertSigned(client.reply()).getDocumentElement();
			assertEquals(XMLSignature.XMLNS, root.getNamespaceURI());
			assertEquals("Signature", root.getLocalName());
			// The original root survives as a copy nested inside the signature.
			assertEquals(1, root.getElementsByTagName("protokol").getLength());
		}
	}

	@Test
	void signsADocumentThatNamesItsDtd() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			Map<String, Object> message = xmlMessage(false, "1234");
			// The named DTD file does not exist, so this passes only if the signer does not load
			// external DTDs.
			message.put("content", Base64.getEncoder().encodeToString(XML.replace("<protokol>",
					"<!DOCTYPE protokol SYSTEM \"protokol.dtd\"><protokol>").getBytes(StandardCharsets.UTF_8)));
			client.send(message);
			assertEquals("protokol", assertSigned(client.reply()).getDocumentElement().getLocalName());
		}
	}

	@Test
	void asksForThePinWhenItWasNotSent() throws Exception {
		try (Card card = new Card(ServerTestSupport.CERTUM_ATR); Client client = new Client()) {
			client.send(xmlMessage(false, null));
			assertEquals("REQUEST_PIN", client.reply().get("type"));
			// A PIN message with a new id completes the signing that is waiting.
			client.send(Map.of("id", "2", "type", "PIN", "PIN", "1234"));
			assertSigned(client.reply());
		}
	}
}
