package fidsOps.containers;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * A login request that a website sent to this device.
 */
public class AuthReqContainer {

    public int authReqID;
    public int devReqId;
    // the reference code the browser shows; empty when the user must type it
    public String refCode;
    // identifies the request when it is answered
    public JsonArray array;
    private String targetSite;
    private String requestTime;

    public AuthReqContainer(JsonObject json) {
        authReqID = json.getInt("authReqId");
        devReqId = json.getInt("devReqId");
        refCode = json.getString("refCode", "");
        array = json.getJsonArray("array");
        targetSite = json.getString("targetSite", "");
        requestTime = json.getString("requestTime", "");
    }

    public boolean requiresRefCode() {
        return refCode == null || refCode.equals("");
    }

    public String getTargetSite() {
        return targetSite;
    }

    public String getRequestTimeString() throws ParseException {
        return new SimpleDateFormat("dd/MM/yyyy h:mm a").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(requestTime));
    }
}
