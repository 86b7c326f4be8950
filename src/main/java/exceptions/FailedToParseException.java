/*
 * A checked exception whose message wraps the given text together with a fixed error code, and
 * whose toString adds the runtime class name and, when present, the cause's class name.
 */
package exceptions;

public class FailedToParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance; nothing in this class assigns it again, so getErrorCode always
	 * yields 5000.
	 */
	private static int m_errorCode = 5000;
	
	public FailedToParseException(
			String text, 
			Throwable cause) {
		// The message is built once, here; for the text "bad date" getMessage returns
		// "[message=bad date, errorCode=5000]".
		super("[message=" + text + ", errorCode=" + m_errorCode + "]", cause);
	}
	
	public FailedToParseException(String text) {
		super("[message=" + text + ", errorCode=" + m_errorCode + "]", null);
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
    	if(getCause() != null){
    		builder.append("causeException=").append(getCause().getClass().getName()).append(",");
    	}
    	builder.append("message=").append(getMessage()).append("]");
    	return builder.toString();
    }
}
