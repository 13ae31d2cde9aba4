/*
 * Adds an aggregation flag to PinRawMessage; both constructors leave it false until
 * setIsAggregated is called.
 */
package pl.edu.velvaro.adm.sign.message;

public class XmlSignRawMessage extends PinRawMessage {

	private boolean isAggregated;        

	public XmlSignRawMessage( ) { super(); }
	
	public XmlSignRawMessage( String id ) { super( id ); }

	public boolean getIsAggregated() {
		return isAggregated;
	}

	public void setIsAggregated( boolean isAggregated ) {
		this.isAggregated = isAggregated;
	}
}
