/*
 * Signs a PDF received as base64 and stores the signed PDF as base64 in signedDoc. The expected
 * order is: construct with a PIN and message, run init, connect the card, call setPdfToSign, then
 * call processSigning. signPIT writes the input to a temporary file, signs it into a second
 * temporary file with the card's provider, key and certificate, and reads that file back. The
 * reason and place come from the message.
 */
package pl.edu.velvaro.adm.sign.card;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.ProviderException;

import javax.xml.bind.DatatypeConverter;

import pl.edu.velvaro.adm.sign.card.card.PKCSCard;
import pl.edu.velvaro.adm.sign.exception.DriverNotFoundException;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.message.PdfSignRawMessage;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class PITPdfSigner extends DocsSigner {

  private PdfSignRawMessage pdfMessage;
  private byte[] pdfToSign;

  public PITPdfSigner(char[] PIN, PdfSignRawMessage pdfMessage) {
    super(PIN);
    this.pdfMessage = pdfMessage;
  }

  public int getAmount() {
    return pdfMessage.getAmount();
  }

  public PdfSignRawMessage getPdfMessage() {
    return this.pdfMessage;
  }

  @Override
  public void init(ConnectionInfo connectionInfo) throws Exception {
    super.init(connectionInfo);
  }

  @Override
  public void processSigning() throws Exception {
    byte[] signed = signPIT();
    // The signed PDF bytes are base64-encoded into signedDoc, the field getSignedDoc returns.
    this.signedDoc = DatatypeConverter.printBase64Binary(signed);
  }

  public void setPdfToSign(String pdfBase64, ConnectionInfo connectionInfo) {
    pdfToSign = DatatypeConverter.parseBase64Binary(pdfBase64);
    this.connectionInfo = connectionInfo;
    // card is set only by connectCard, so calling this first throws NullPointerException.
    this.card.setConnectionInfo(connectionInfo);
  }

  private byte[] signPIT() throws IOException, GeneralSecurityException,
      SignException, DriverNotFoundException, InterruptedException {
    try {
      // The card connects again here, inside the try, so a provider failure during connection also
      // reaches the card-removal check.
      this.card.connectCard();
      // signDetached works on files, so the decoded bytes go through temporary files.
      File unsignedPdf = File.createTempFile("pit", "pdf.in");
      File signedPdf = File.createTempFile("pit", "pdf.out");
      try {
        Files.write(unsignedPdf.toPath(), pdfToSign);
        PITPDFSignatureGenerator signingGen = new PITPDFSignatureGenerator(
            this.card.getPkcsProvider(),
            this.card.getPrivateKey(), this.card.getCertificate());
        signingGen.signDetached(unsignedPdf, signedPdf,
            pdfMessage.getSigningReason(), pdfMessage.getSigningPlace());
        return Files.readAllBytes(signedPdf.toPath());
      } finally {
        // Both temporary files are removed on success and on failure; the delete results are
        // ignored.
        unsignedPdf.delete();
        signedPdf.delete();
      }
    } catch (ProviderException e) {
      // A removed card is reported through the card's own exception; for any other provider
      // failure, or if that call returns, the original exception is rethrown.
      if (PKCSCard.isCardRemoved(e)) {
        card.throwCardRemovedException();
      }
      throw e;
    }
  }
}
