/*
 * Carries only the success flag and raw body from answering a login request.
 */
package fidsOps.containers;

public class CompleteAuthReqContainer extends ResponseContainer {

    public CompleteAuthReqContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
    }
}
