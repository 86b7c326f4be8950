/*
 * Reads the new device's id and token from the body of a device creation call.
 */
package fidsOps.containers;

public class CreateDeviceContainer extends ResponseContainer {

    public int deviceId;
    public String deviceToken;

    public CreateDeviceContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
        // The body is read only when the call succeeded; otherwise deviceId stays 0 and
        // deviceToken stays null.
        if (succeeded) {
            deviceId = json().getInt("deviceId");
            deviceToken = json().getString("deviceToken");
        }
    }
}
