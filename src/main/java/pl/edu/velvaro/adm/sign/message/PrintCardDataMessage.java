/*
 * Card data with an issue date, address, barcode, photo and four keys added. The full constructor
 * sends the shared card fields up to CardDataRawMessage with type PERSON_CODE_PRINT and keeps the
 * rest here. The no-argument constructor supports filling fields one by one through the setters.
 */
package pl.edu.velvaro.adm.sign.message;

public class PrintCardDataMessage extends CardDataRawMessage {
	/**
	 * Like the expiration date in the parent class, this is a plain String with no date parsing.
	 */
	private String issueDate;
	private String address;
	private String barcode;
	private String systemKey;
	private String adminKey;
	private String cardKey;
	private String libraryKey;
	/**
	 * The photo is held as a String, and its content is not checked here.
	 */
	private String photo;
	
	public PrintCardDataMessage() {
	}
	
	public PrintCardDataMessage(final String id, final String givenName, final String middleName,
			final String familyName, final String pesel, final String contactNr, final String school,
			final String indexNumber, final String duplicate, final String expirationDate, final String certificate,
			final String cardType, final String libraryNr, final String issueDate, final String address,
			final String barcode, final String systemKey, final String adminKey, final String cardKey,
			final String libraryKey, final String photo) {
		// Calls the most general parent constructor, so the type becomes PERSON_CODE_PRINT rather
		// than a load type; libraryNr is passed up and not stored here.
		super(id, givenName, middleName, familyName, pesel, contactNr, school, indexNumber, duplicate, expirationDate,
				certificate, cardType, libraryNr, MessageTypes.PERSON_CODE_PRINT);
		this.issueDate = issueDate;
		this.address = address;
		this.barcode = barcode;
		this.systemKey = systemKey;
		this.adminKey = adminKey;
		this.cardKey = cardKey;
		this.libraryKey = libraryKey;
		this.photo = photo;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getAdminKey() {
		return adminKey;
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	public String getCardKey() {
		return cardKey;
	}
	
	public String getIssueDate() {
		return issueDate;
	}
	
	public String getLibraryKey() {
		return libraryKey;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public String getSystemKey() {
		return systemKey;
	}
	
	public void setAddress(final String address) {
		this.address = address;
	}
	
	public void setAdminKey(final String adminKey) {
		this.adminKey = adminKey;
	}
	
	public void setBarcode(final String barcode) {
		this.barcode = barcode;
	}
	
	public void setCardKey(final String cardKey) {
		this.cardKey = cardKey;
	}
	
	public void setIssueDate(final String issueDate) {
		this.issueDate = issueDate;
	}
	
	public void setLibraryKey(final String libraryKey) {
		this.libraryKey = libraryKey;
	}
	
	public void setPhoto(final String photo) {
		this.photo = photo;
	}
	
	public void setSystemKey(final String systemKey) {
		this.systemKey = systemKey;
	}
}
