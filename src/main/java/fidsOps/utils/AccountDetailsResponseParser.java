/*
 * Parses an account details body once and hands out its string fields.
 */
package fidsOps.utils;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Reads the account details that FIDS returns.
 */
public class AccountDetailsResponseParser {

    private final JsonObject json;

    /**
     * An unparseable body fails here, during construction, rather than in the getters.
     */
    public AccountDetailsResponseParser(String rawResponse) {
        json = Json.createReader(new StringReader(rawResponse)).readObject();
    }

    public String getEmail() {
        // Each getter throws if its key is missing or its value is not a string.
        return json.getString("email");
    }

    public String getGivenNames() {
        return json.getString("givenNames");
    }

    public String getFamilyName() {
        return json.getString("familyName");
    }

    // yyyy-MM-dd
    public String getBirthDate() {
        return json.getString("birthDate");
    }

    public String getRecoveryCode() {
        return json.getString("recoveryCode");
    }
}
