/*
 * Signals that a service is not available, with error code 5002 and an optional cause.
 */
package fidsOps.exceptions;

public class NotAvailableException extends FidsOpsException {

	private static final long serialVersionUID = 1L;

	public NotAvailableException(
			String text, 
			Throwable cause) {
		super(text, cause, 5002);
	}
	
	public NotAvailableException(String text) {
		super(text, null, 5002);
	}
}
