package fidsOps.containers;

public class RegisterAccountDeviceContainer extends ResponseContainer {

    public int accountDeviceId;
    // the level of assurance required: 0 for a new account, above 0 for an existing one
    public int loaRequred;

    public RegisterAccountDeviceContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
        if (succeeded) {
            accountDeviceId = json().getInt("accountDeviceId");
            loaRequred = json().getInt("levelOfAssuranceRequired");
        }
    }
}
