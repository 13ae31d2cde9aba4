/*
 * Repeatable message that adds a system key and an admin key to RepeatRawMessage; both fields are
 * set only through setters.
 */
package pl.edu.velvaro.adm.sign.message;

public class InitContactRawMessage extends RepeatRawMessage {
	private String systemKey;
	private String adminKey;
	
	public String getAdminKey() {
		return adminKey;
	}
	
	public String getSystemKey() {
		return systemKey;
	}
	
	public void setAdminKey(final String adminKey) {
		this.adminKey = adminKey;
	}
	
	public void setSystemKey(final String systemKey) {
		this.systemKey = systemKey;
	}
}
