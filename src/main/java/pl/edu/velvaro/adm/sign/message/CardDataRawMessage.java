/*
 * Carries person and card data for one card operation. The three constructors that take arguments
 * all chain into the fullest one. Which overload is called picks the message type: LOAD_DATA
 * without a library number, LOAD_DATA_WITH_LIBRARY_NR with one, and subclasses pass their own
 * type. The no-argument constructor and the setters allow filling an instance field by field.
 */
package pl.edu.velvaro.adm.sign.message;

public class CardDataRawMessage extends WebSocketRawMessage {
	/**
	 * Every field is a String stored as given; none is parsed or validated here.
	 */
	private String givenName;
	private String middleName;
	private String familyName;
	private String pesel;
	private String contactNr;
	private String school;
	private String indexNumber;
	private String duplicate;
	private String expirationDate;
	private String certificate;
	private String cardType;
	private String libraryNr;
	
	public CardDataRawMessage() {
	}
	
	/**
	 * Leaves libraryNr null and sets the type to LOAD_DATA.
	 */
	public CardDataRawMessage(final String id, final String givenName, final String middleName, final String familyName,
			final String pesel, final String contactNr, final String school, final String indexNumber,
			final String duplicate, final String expirationDate, final String certificate, final String cardType) {
		this(id, givenName, middleName, familyName, pesel, contactNr, school, indexNumber, duplicate, expirationDate,
				certificate, cardType, null, MessageTypes.LOAD_DATA);
	}
	
	/**
	 * The extra libraryNr argument alone switches the type to LOAD_DATA_WITH_LIBRARY_NR, even if
	 * null is passed for it.
	 */
	public CardDataRawMessage(final String id, final String givenName, final String middleName, final String familyName,
			final String pesel, final String contactNr, final String school, final String indexNumber,
			final String duplicate, final String expirationDate, final String certificate, final String cardType,
			final String libraryNr) {
		this(id, givenName, middleName, familyName, pesel, contactNr, school, indexNumber, duplicate, expirationDate,
				certificate, cardType, libraryNr, MessageTypes.LOAD_DATA_WITH_LIBRARY_NR);
	}
	
	/**
	 * This is the only constructor that assigns all fields; PrintCardDataMessage calls it with
	 * PERSON_CODE_PRINT so that the card fields are set in one place.
	 */
	public CardDataRawMessage(final String id, final String givenName, final String middleName, final String familyName,
			final String pesel, final String contactNr, final String school, final String indexNumber,
			final String duplicate, final String expirationDate, final String certificate, final String cardType,
			final String libraryNr, final MessageTypes msgType) {
		// The id and the type are kept by WebSocketRawMessage.
		super(id, msgType);
		this.givenName = givenName;
		this.middleName = middleName;
		this.familyName = familyName;
		this.pesel = pesel;
		this.contactNr = contactNr;
		this.school = school;
		this.indexNumber = indexNumber;
		this.duplicate = duplicate;
		this.expirationDate = expirationDate;
		this.certificate = certificate;
		this.cardType = cardType;
		this.libraryNr = libraryNr;
	}
	
	public String getCardType() {
		return cardType;
	}
	
	public String getCertificate() {
		return certificate;
	}
	
	public String getContactNr() {
		return contactNr;
	}
	
	public String getDuplicate() {
		return duplicate;
	}
	
	public String getExpirationDate() {
		return expirationDate;
	}
	
	public String getFamilyName() {
		return familyName;
	}
	
	public String getGivenName() {
		return givenName;
	}
	
	public String getIndexNumber() {
		return indexNumber;
	}
	
	public String getLibraryNr() {
		return libraryNr;
	}
	
	public String getMiddleName() {
		return middleName;
	}
	
	/**
	 * Unlike the other getters, this one never returns null: an unset pesel reads as an empty
	 * string, although the field itself may still be null.
	 */
	public String getPesel() {
		return (pesel == null) ? "" : pesel;
	}
	
	public String getSchool() {
		return school;
	}
	
	public void setCardType(final String cardType) {
		this.cardType = cardType;
	}
	
	public void setCertificate(final String certificate) {
		this.certificate = certificate;
	}
	
	public void setContactNr(final String contactNr) {
		this.contactNr = contactNr;
	}
	
	public void setDuplicate(final String duplicate) {
		this.duplicate = duplicate;
	}
	
	public void setExpirationDate(final String expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public void setFamilyName(final String familyName) {
		this.familyName = familyName;
	}
	
	public void setGivenName(final String givenName) {
		this.givenName = givenName;
	}
	
	public void setIndexNumber(final String indexNumber) {
		this.indexNumber = indexNumber;
	}
	
	public void setLibraryNr(final String libraryNr) {
		this.libraryNr = libraryNr;
	}
	
	public void setMiddleName(final String middleName) {
		this.middleName = middleName;
	}
	
	public void setPesel(final String pesel) {
		this.pesel = pesel;
	}
	
	public void setSchool(final String school) {
		this.school = school;
	}
}
