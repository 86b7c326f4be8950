/*
 * Holds a device token and two device identifiers fixed at construction, plus a credential
 * identifier that can only be supplied afterwards through its setter.
 */
package privemex;

public class DeviceData
{
    private String deviceToken;
    private int deviceId;
    private int accountDeviceId;
    /**
     * Stays 0, the Java default for an int field, until setCredentialId is called, because the
     * constructor does not take it.
     */
    private int credentialId;

    public DeviceData(String deviceToken, int deviceId, int accountDeviceId)
    {
        this.deviceToken = deviceToken;
        this.deviceId = deviceId;
        this.accountDeviceId = accountDeviceId;
    }

    public void setCredentialId(int credentialId)
    {
        this.credentialId = credentialId;
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public int getAccountDeviceId()
    {
        return accountDeviceId;
    }

    public int getCredentialId()
    {
        return credentialId;
    }

}
