/*
 * Base for the fidsOps exceptions. Each subclass passes a fixed numeric code, which is stored and
 * also folded into the message.
 */
package fidsOps.exceptions;

/**
 * Common base of the fidsOps exceptions, in the form of the program's own exceptions.
 */
public abstract class FidsOpsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int m_errorCode;
	
	protected FidsOpsException(
			String text, 
			Throwable cause,
			int errorCode) {
		// For text "timed out" and code 5002 the message becomes [message=timed out,
		// errorCode=5002]. getMessage and getDescription therefore return this wrapped form, not
		// the bare text.
		super("[message=" + text + ", errorCode=" + errorCode + "]", cause);
		m_errorCode = errorCode;
	}
	
    public int getErrorCode(){
    	return m_errorCode;
    }
    
    public String getDescription(){
    	return getMessage();
    }
    
    public String toString(){
    	
		StringBuilder builder = new StringBuilder();
    	
    	builder.append("Exception [")
    	.append("actualException=").append(this.getClass().getName()).append(",")
        .append("errorCode=").append(m_errorCode).append(",");
    	// The cause part is written only when a cause exists, so the one-argument subclass
    	// constructors give no causeException entry.
    	if(getCause() != null){
    		builder.append("causeException=").append(getCause().getClass().getName()).append(",");
    	}
    	builder.append("message=").append(getMessage()).append("]");
    	return builder.toString();
    }
}
