/*
 * Flat data holder for template printing. It carries keys, a photo, a format description, a path,
 * nineteen positional string parameters, a print time and a contact-number flag. There is only the
 * implicit constructor, so each field starts as null, 0 or false and is filled through its setter.
 * Nothing here gives the parameters a meaning or checks them.
 */
package pl.edu.velvaro.adm.sign.message;

public class PrintCardTemplateDataMessage extends WebSocketRawMessage {
	private String systemKey;
	private String adminKey;
	private String photo;
	private String formatDesc;
	private String path;
	/**
	 * The slots par1 to par19 are independent: nothing requires earlier ones to be set before
	 * later ones, and any slot left unset stays null.
	 */
	private String par1;
	private String par2;
	private String par3;
	private String par4;
	private String par5;
	private String par6;
	private String par7;
	private String par8;
	private String par9;
	private String par10;
	private String par11;
	private String par12;
	private String par13;
	private String par14;
	private String par15;
	private String par16;
	private String par17;
	private String par18;
	private String par19;
	/**
	 * Stays 0 if never set; no unit or range is enforced here.
	 */
	private int printTime;
	/**
	 * Because the accessors are named getIsContactNr and setIsContactNr, bean-style tools see a
	 * property called isContactNr, not contactNr.
	 */
	private boolean isContactNr;
	
	public String getAdminKey() {
		return adminKey;
	}
	
	public String getFormatDesc() {
		return formatDesc;
	}
	
	/**
	 * Returns false unless setIsContactNr(true) has been called.
	 */
	public boolean getIsContactNr() {
		return isContactNr;
	}
	
	/**
	 * The accessors are sorted alphabetically, so par10 to par19 come between par1 and par2.
	 */
	public String getPar1() {
		return par1;
	}
	
	public String getPar10() {
		return par10;
	}
	
	public String getPar11() {
		return par11;
	}
	
	public String getPar12() {
		return par12;
	}
	
	public String getPar13() {
		return par13;
	}
	
	public String getPar14() {
		return par14;
	}
	
	public String getPar15() {
		return par15;
	}
	
	public String getPar16() {
		return par16;
	}
	
	public String getPar17() {
		return par17;
	}
	
	public String getPar18() {
		return par18;
	}
	
	public String getPar19() {
		return par19;
	}
	
	public String getPar2() {
		return par2;
	}
	
	public String getPar3() {
		return par3;
	}
	
	public String getPar4() {
		return par4;
	}
	
	public String getPar5() {
		return par5;
	}
	
	public String getPar6() {
		return par6;
	}
	
	public String getPar7() {
		return par7;
	}
	
	public String getPar8() {
		return par8;
	}
	
	public String getPar9() {
		return par9;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public int getPrintTime() {
		return printTime;
	}
	
	public String getSystemKey() {
		return systemKey;
	}
	
	public void setAdminKey(final String adminKey) {
		this.adminKey = adminKey;
	}
	
	public void setFormatDesc(final String formatDesc) {
		this.formatDesc = formatDesc;
	}
	
	public void setIsContactNr(final boolean isContactNr) {
		this.isContactNr = isContactNr;
	}
	
	public void setPar1(final String par1) {
		this.par1 = par1;
	}
	
	public void setPar10(final String par10) {
		this.par10 = par10;
	}
	
	public void setPar11(final String par11) {
		this.par11 = par11;
	}
	
	public void setPar12(final String par12) {
		this.par12 = par12;
	}
	
	public void setPar13(final String par13) {
		this.par13 = par13;
	}
	
	public void setPar14(final String par14) {
		this.par14 = par14;
	}
	
	public void setPar15(final String par15) {
		this.par15 = par15;
	}
	
	public void setPar16(final String par16) {
		this.par16 = par16;
	}
	
	public void setPar17(final String par17) {
		this.par17 = par17;
	}
	
	public void setPar18(final String par18) {
		this.par18 = par18;
	}
	
	public void setPar19(final String par19) {
		this.par19 = par19;
	}
	
	public void setPar2(final String par2) {
		this.par2 = par2;
	}
	
	public void setPar3(final String par3) {
		this.par3 = par3;
	}
	
	public void setPar4(final String par4) {
		this.par4 = par4;
	}
	
	public void setPar5(final String par5) {
		this.par5 = par5;
	}
	
	public void setPar6(final String par6) {
		this.par6 = par6;
	}
	
	public void setPar7(final String par7) {
		this.par7 = par7;
	}
	
	public void setPar8(final String par8) {
		this.par8 = par8;
	}
	
	public void setPar9(final String par9) {
		this.par9 = par9;
	}
	
	public void setPath(final String path) {
		this.path = path;
	}
	
	public void setPhoto(final String photo) {
		this.photo = photo;
	}
	
	public void setPrintTime(final int printTime) {
		this.printTime = printTime;
	}
	
	public void setSystemKey(final String systemKey) {
		this.systemKey = systemKey;
	}
}
