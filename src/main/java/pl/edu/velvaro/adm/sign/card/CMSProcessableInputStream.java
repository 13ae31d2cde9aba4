/*
 * Wraps an InputStream as Bouncy Castle CMS typed data of the plain data content type, so the
 * stream's bytes can be fed to a CMS signature generator.
 */
package pl.edu.velvaro.adm.sign.card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

/**
 * Treść do podpisu CMS: strumień, który PDFBox przekazuje do SignatureInterface.sign.
 */
public class CMSProcessableInputStream implements CMSTypedData {

  private final InputStream in;

  public CMSProcessableInputStream(InputStream in) {
    this.in = in;
  }

  @Override
  public Object getContent() {
    return in;
  }

  @Override
  public ASN1ObjectIdentifier getContentType() {
    return CMSObjectIdentifiers.data;
  }

  @Override
  public void write(OutputStream out) throws IOException {
    // Copies whatever is left of the stream and then closes it, so only the first write sees the
    // content.
    in.transferTo(out);
    in.close();
  }
}
