/*
 * Signals a FIDS request that could not be completed, always with error code 5001.
 */
package fidsOps.exceptions;

public class FailedToCompleteRequestException extends FidsOpsException {

	private static final long serialVersionUID = 1L;

	public FailedToCompleteRequestException(
			String text, 
			Throwable cause) {
		super(text, cause, 5001);
	}
	
	/**
	 * Same code, with no cause.
	 */
	public FailedToCompleteRequestException(String text) {
		super(text, null, 5001);
	}
}
