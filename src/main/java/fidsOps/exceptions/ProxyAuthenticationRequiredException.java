/*
 * Signals that the proxy requires credentials before a request can pass, using error code 5003.
 */
package fidsOps.exceptions;

public class ProxyAuthenticationRequiredException extends FidsOpsException {

	private static final long serialVersionUID = 1L;

	public ProxyAuthenticationRequiredException(
			String text, 
			Throwable cause) {
		super(text, cause, 5003);
	}
	
	public ProxyAuthenticationRequiredException(String text) {
		super(text, null, 5003);
	}
}
