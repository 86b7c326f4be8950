package fidsOps.containers;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The outcome of a FIDS call: whether it succeeded (a 2xx status) and the body as received.
 */
public class ResponseContainer {

    public boolean succeeded;
    public String rawResponse;

    public ResponseContainer(boolean succeeded, String rawResponse) {
        this.succeeded = succeeded;
        this.rawResponse = rawResponse;
    }

    protected JsonObject json() {
        return Json.createReader(new StringReader(rawResponse)).readObject();
    }
}
