/*
 * Signs an XML document, given as Base64 text, with the card's private key and keeps the result as
 * Base64. processSigning calls signXML, which connects the card and parses the document with
 * external DTDs and entities turned off. It then builds an XMLDSig signature with a SHA-256
 * digest, RSA-SHA256, inclusive canonicalization and the card certificate in KeyInfo. isAggregated
 * picks the form: either an enveloping signature whose Object holds a copy of the root element, or
 * an enveloped signature appended inside the original root. The signed DOM is serialized as UTF-8
 * and stored in signedDoc.
 */
package pl.edu.velvaro.adm.sign.card;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.util.Collections;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import pl.edu.velvaro.adm.sign.card.card.PKCSCard;

public class PITXMLSigner extends DocsSigner {

  /**
   * Id of the ds:Object in the enveloping form; the Reference URI "#signedObject" must match it.
   */
  private static final String SIGNED_OBJECT_ID = "signedObject";
  private static final String SIGNATURE_PREFIX = "ds";
  private String content;
  private boolean isAggregated;

  public PITXMLSigner(String content, boolean isAggregated, char[] PIN) {
    super(PIN);
    this.content = content;
    this.isAggregated = isAggregated;
  }

  @Override
  public void processSigning() throws Exception {
    byte[] signed = signXML();
    // signedDoc comes from DocsSigner and receives the Base64 text of the signed bytes.
    this.signedDoc = DatatypeConverter.printBase64Binary(signed);
  }

  /**
   * Podpis XMLDSig kartą: otaczany (isAggregated) albo otoczony.
   */
  private byte[] signXML() throws Exception {
    try {
      // The card is connected before its certificate and private key are read further down.
      this.card.connectCard();
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // Turns off loading of an external DTD named in a DOCTYPE, so a document that points at a
      // DTD file that is not there still parses.
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      // content is Base64; it is decoded to bytes before parsing, so the parser takes the
      // character encoding from the XML declaration.
      Document document = builder.parse(
          new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(content)));

      XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
      DigestMethod digestMethod = factory.newDigestMethod(DigestMethod.SHA256, null);
      KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
          keyInfoFactory.newX509Data(Collections.singletonList(this.card.getCertificate()))));
      CanonicalizationMethod c14n = factory.newCanonicalizationMethod(
          CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
      SignatureMethod signatureMethod = factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null);

      XMLSignature signature;
      DOMSignContext signContext;
      if (isAggregated) {
        // An empty new document becomes the output, and importNode makes a deep copy of the
        // original root so that the copy can sit inside the new document's ds:Object.
        Document result = builder.newDocument();
        XMLObject object = factory.newXMLObject(Collections.singletonList(
            new DOMStructure(result.importNode(document.getDocumentElement(), true))),
            SIGNED_OBJECT_ID, null, null);
        // Points at the Object by its Id, so only the wrapped content is digested, with no
        // transforms.
        Reference reference = factory.newReference("#" + SIGNED_OBJECT_ID, digestMethod);
        SignedInfo signedInfo = factory.newSignedInfo(c14n, signatureMethod,
            Collections.singletonList(reference));
        signature = factory.newXMLSignature(signedInfo, keyInfo,
            Collections.singletonList(object), null, null);
        // From here on document is the new one, so both the sign context and the serialization
        // below use it; the signature, appended to the Document node, becomes its root element.
        document = result;
        signContext = new DOMSignContext(this.card.getPrivateKey(), document);
      } else {
        // An empty URI means the whole document, and the enveloped transform leaves the Signature
        // element out of the digest, because that element is added inside the document it signs.
        Reference reference = factory.newReference("", digestMethod,
            Collections.singletonList(factory.newTransform(Transform.ENVELOPED,
                (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(c14n, signatureMethod,
            Collections.singletonList(reference));
        signature = factory.newXMLSignature(signedInfo, keyInfo);
        signContext = new DOMSignContext(this.card.getPrivateKey(), document.getDocumentElement());
      }
      // Signature elements get the ds: prefix instead of a default namespace declaration.
      signContext.setDefaultNamespacePrefix(SIGNATURE_PREFIX);
      signature.sign(signContext);

      ByteArrayOutputStream signedXml = new ByteArrayOutputStream();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The output bytes are UTF-8 whatever encoding the input used.
      transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
      transformer.transform(new DOMSource(document), new StreamResult(signedXml));
      return signedXml.toByteArray();
    } catch (ProviderException e) {
      // A removed card is reported through the card's own exception; if throwCardRemovedException
      // returns, or the card is still present, the original exception is rethrown unchanged.
      if (PKCSCard.isCardRemoved(e)) {
        card.throwCardRemovedException();
      }
      throw e;
    }
  }
}
