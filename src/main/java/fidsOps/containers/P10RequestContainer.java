package fidsOps.containers;

/**
 * A certificate request made for this device, and later the certificate issued for it.
 */
public class P10RequestContainer {

    public String name1;
    public String name2;
    public String abn;
    public String deviceId;
    public byte[] salt;
    public String p10Base64;
    // the private key of the request, encrypted under the password and salt
    public byte[] requestKey;
    private String p7;
    private String fingerPrint;

    public P10RequestContainer(String name1, String name2, String accountDeviceId, String deviceId, byte[] salt, String p10Base64, byte[] requestKey) {
        this.name1 = name1;
        this.name2 = name2;
        this.abn = accountDeviceId;
        this.deviceId = deviceId;
        this.salt = salt;
        this.p10Base64 = p10Base64;
        this.requestKey = requestKey;
    }

    public String getP7() {
        return p7;
    }

    public void setP7(String p7) {
        this.p7 = p7;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }
}
