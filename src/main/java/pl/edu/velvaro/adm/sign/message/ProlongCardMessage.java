/*
 * Adds an expiration date and a contact number, both plain strings and null until set, to the
 * fields of AbstractProlongCardMessage.
 */
package pl.edu.velvaro.adm.sign.message;

public class ProlongCardMessage extends AbstractProlongCardMessage {
	
	private String expirationDate;
	private String contactNr;

	public String getContactNr( ) {
		return contactNr;
	}

	public String getExpirationDate( ) {
		return expirationDate;
	}

	public void setContactNr( String contactNr ) {
		this.contactNr = contactNr;
	}

	public void setExpirationDate( String expirationDate ) {
		this.expirationDate = expirationDate;
	}

	

}
