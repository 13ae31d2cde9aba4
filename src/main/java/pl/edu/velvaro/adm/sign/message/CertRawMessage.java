/*
 * Immutable message describing one certificate, of type LOAD_CERT.
 */
package pl.edu.velvaro.adm.sign.message;

public class CertRawMessage extends WebSocketRawMessage {
	private final String issuer;
	private final String validFrom;
	private final String validTo;
	private final String topic;
	private final String serialNr;
	
	public CertRawMessage(final String id, final String certificate, final String issuer, final String validFrom,
			final String validTo, final String topic, final String serialNr) {
		// The certificate goes to the base class as its third constructor argument and is not
		// stored in this class.
		super(id, MessageTypes.LOAD_CERT, certificate);
		this.issuer = issuer;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.topic = topic;
		this.serialNr = serialNr;
	}
	
	public String getIssuer() {
		return issuer;
	}
	
	public String getSerialNr() {
		return serialNr;
	}
	
	public String getTopic() {
		return topic;
	}
	
	public String getValidFrom() {
		return validFrom;
	}
	
	public String getValidTo() {
		return validTo;
	}
}
