/*
 * Produces a CMS (PKCS#7) detached signature over PDF content with a key and certificate held by a
 * PKCS provider. signDetached loads the PDF, prepares a signature dictionary and registers this
 * object with PDFBox. During saveIncremental, PDFBox calls sign with the bytes to protect. The
 * constructor only stores the provider, key and certificate that sign later uses.
 */
package pl.edu.velvaro.adm.sign.card;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class PITPDFSignatureGenerator implements SignatureInterface {

  /**
   * SHA-256 digest with an RSA signature, so the private key must be an RSA key.
   */
  private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";
  private PrivateKey privateKey;
  private Certificate certificate;
  private AuthProvider provider;

  public PITPDFSignatureGenerator(AuthProvider provider, 
      PrivateKey privateKey, X509Certificate certificate)
      throws UnrecoverableKeyException, KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException {

    this.provider = provider;
    this.privateKey = privateKey;
    this.certificate = certificate;
  }

  @Override
  public byte[] sign(final InputStream content) throws IOException {
    // cannot be done private (interface)
    try {
      // The signer certificate is the only certificate placed in the CMS store; no chain is added.
      List<Certificate> certList = new ArrayList<Certificate>();
      certList.add(certificate);
      Store<?> certs = new JcaCertStore(certList);
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      // The signing operation is bound to the card's provider, so the private key is used through
      // that provider rather than a default one.
      ContentSigner signer =
          new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider
              (provider).build(privateKey);
      // The signer info identifies the signer by the certificate's encoded form and uses a default
      // digest-calculator provider.
      gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().build())
          .build(signer, new X509CertificateHolder(certificate.getEncoded())));
      gen.addCertificates(certs);
      CMSProcessableInputStream msg = new CMSProcessableInputStream(content);
      // false keeps the content out of the CMS structure, giving the detached form that
      // SUBFILTER_ADBE_PKCS7_DETACHED expects; PDFBox embeds the returned bytes in the document.
      CMSSignedData signedData = gen.generate(msg, false);
      return signedData.getEncoded();
    } catch (GeneralSecurityException | CMSException
        | OperatorCreationException e) {
      // The interface method may throw only IOException, so security and CMS failures are wrapped.
      throw new IOException(e);
    }
  }

  /**
   * Podpisywanie pliku w trybie detached
   *
   * @param inFile
   *          - plik PDF
   * @param outFile
   *          - podpisany plik PDF
   * @param reason
   *          - powód podpisywania
   * @param place
   *          - miejsce podpisywania
   * @throws IOException
   */
  public void signDetached(File inFile, File outFile, String reason,
      String place)
      throws IOException {
    // The output stream opens first, so outFile is created or truncated even if loading the PDF
    // then fails; both resources are closed in reverse order.
    try (FileOutputStream fos = new FileOutputStream(outFile);
        PDDocument document = PDDocument.load(inFile);) {
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
      // Null or empty reason and place are skipped, so no empty entry is written to the signature
      // dictionary.
      if (!(reason == null || reason.isEmpty())) {
        signature.setReason(reason);
      }
      if (!(place == null || place.isEmpty())) {
        signature.setLocation(place);
      }
      signature.setSignDate(Calendar.getInstance());
      document.addSignature(signature, this);
      // Writes the original bytes plus an appended revision, and PDFBox calls sign during this
      // save.
      document.saveIncremental(fos);
    }
  }
}
