/*
 * Extends the raw WebSocket message with a repeat flag, set by the three-argument constructor or
 * the setter; the no-argument constructor leaves it false.
 */
package pl.edu.velvaro.adm.sign.message;

public class RepeatRawMessage extends WebSocketRawMessage {
    
    private boolean repeat;
    
    public RepeatRawMessage( ) { 
    	super(); 
    }
    
    public RepeatRawMessage( String id , MessageTypes type, boolean repeat ) {
		super( id, type );
		this.repeat = repeat;
	}

	public boolean getRepeat( ) {
		return repeat;
	}

	public void setRepeat( boolean repeat ) {
		this.repeat = repeat;
	} 
    
}
