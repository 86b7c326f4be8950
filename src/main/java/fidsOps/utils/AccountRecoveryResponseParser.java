package fidsOps.utils;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Reads the answer to an account recovery attempt: either the tries left, or
 * the levels of assurance. A getter whose key is missing throws NullPointerException.
 */
public class AccountRecoveryResponseParser {

    private final JsonObject json;

    public AccountRecoveryResponseParser(String rawResponse) {
        json = Json.createReader(new StringReader(rawResponse)).readObject();
    }

    public int getRetryCount() {
        return json.getInt("retryCount");
    }

    public int getLevelOfAssuranceReached() {
        return json.getInt("levelOfAssuranceReached");
    }

    public int getLevelOfAssuranceRequired() {
        return json.getInt("levelOfAssuranceRequired");
    }
}
