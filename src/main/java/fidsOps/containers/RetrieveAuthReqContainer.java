/*
 * Turns the authRequests array of a retrieval response into login request objects.
 */
package fidsOps.containers;

import java.util.LinkedList;

import javax.json.JsonObject;
import javax.json.JsonValue;

public class RetrieveAuthReqContainer extends ResponseContainer {

    public RetrieveAuthReqContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
    }

    /**
     * the pending login requests; none when the call did not succeed
     */
    public LinkedList<AuthReqContainer> getRequests() {
        LinkedList<AuthReqContainer> requests = new LinkedList<>();
        // A failed call gives an empty list without the body being parsed.
        if (succeeded) {
            // Every entry must be a JSON object. The body is parsed again on each call to
            // getRequests, so each call builds new AuthReqContainer instances.
            for (JsonValue req : json().getJsonArray("authRequests")) {
                requests.add(new AuthReqContainer((JsonObject) req));
            }
        }
        return requests;
    }
}
