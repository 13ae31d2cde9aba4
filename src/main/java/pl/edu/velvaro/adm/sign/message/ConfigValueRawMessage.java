/*
 * A plain bean with four fields: section, name, default value and an int buffer size. Each field
 * is read and set only through its accessor, with no checks. Fields that are never set stay null,
 * and bufferSize stays 0.
 */
package pl.edu.velvaro.adm.sign.message;

public class ConfigValueRawMessage extends WebSocketRawMessage {
	private int bufferSize;
	private String section;
	private String name;
	private String defaultValue;
	
	public int getBufferSize() {
		return bufferSize;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSection() {
		return section;
	}
	
	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public void setSection(final String section) {
		this.section = section;
	}
}
