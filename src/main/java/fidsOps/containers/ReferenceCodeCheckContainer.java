/*
 * Reads whether a typed reference code was correct and how many attempts remain.
 */
package fidsOps.containers;

public class ReferenceCodeCheckContainer extends ResponseContainer {

    public ReferenceCodeCheckContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
    }

    /**
     * Parses rawResponse again on each call without looking at succeeded, so a body without this
     * key throws.
     */
    public boolean getIsCorrectRefCodeResponse() {
        return json().getBoolean("correct");
    }

    // the attempts left after a wrong reference code
    public int getRefCodeResponseReturned() {
        return json().getInt("attemptsRemaining");
    }
}
