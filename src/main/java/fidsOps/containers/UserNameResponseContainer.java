/*
 * Reads the userName field from a FIDS response, parsing the body again on each call.
 */
package fidsOps.containers;

public class UserNameResponseContainer extends ResponseContainer {

    public UserNameResponseContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
    }

    public String getUserName() {
        return json().getString("userName");
    }
}
