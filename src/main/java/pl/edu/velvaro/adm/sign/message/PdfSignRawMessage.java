/*
 * PIN-bearing message with two numbers and two texts for a PDF signing request.
 */
package pl.edu.velvaro.adm.sign.message;

public class PdfSignRawMessage extends PinRawMessage {
	private int amount;
	private int which;
	private String signingReason;
	private String signingPlace;
	
	public PdfSignRawMessage() {
	}
	
	/**
	 * Passes only the id to PinRawMessage; amount and which stay 0 and the texts stay null until
	 * they are set.
	 */
	public PdfSignRawMessage(final String id) {
		super(id);
	}
	
	public int getAmount() {
		return amount;
	}
	
	public String getSigningPlace() {
		return signingPlace;
	}
	
	public String getSigningReason() {
		return signingReason;
	}
	
	public int getWhich() {
		return which;
	}
	
	public void setAmount(final int amount) {
		this.amount = amount;
	}
	
	public void setSigningPlace(final String signingPlace) {
		this.signingPlace = signingPlace;
	}
	
	public void setSigningReason(final String signingReason) {
		this.signingReason = signingReason;
	}
	
	public void setWhich(final int which) {
		this.which = which;
	}
}
