/*
 * Sends each FIDS call as one HTTP request and wraps the reply in the container type for that
 * call. Each public method builds the URL from the given server address plus a path and, for POST
 * and PUT, a JSON body built with device or signed. The send method opens the connection, writes
 * the body, and reads the status and body text into a Reply. It turns a proxy refusal into
 * ProxyAuthenticationRequiredException and any other transport failure into NotAvailableException.
 * The only state is the ignoreSsl flag, which is fixed at construction and read on every call.
 */
package fidsOps;

import au.gov.abr.akm.utilities.LoggingUtilities;

import fidsOps.containers.CompleteAuthReqContainer;
import fidsOps.containers.CreateDeviceContainer;
import fidsOps.containers.GetP7Container;
import fidsOps.containers.ReferenceCodeCheckContainer;
import fidsOps.containers.RegisterAccountDeviceContainer;
import fidsOps.containers.RegisterCredentialCertRequestContainer;
import fidsOps.containers.ResponseContainer;
import fidsOps.containers.RetrieveAuthReqContainer;
import fidsOps.containers.UserNameResponseContainer;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The calls of the FIDS service over HTTP. Each call answers with a container:
 * succeeded for a 2xx status, and the body as received. A 407 status raises
 * ProxyAuthenticationRequiredException, no connection or a timeout raises
 * NotAvailableException.
 */
public class FidsServiceRequests {

    /**
     * Read by send for each request; on https it decides whether trustAnyCertificate replaces the
     * connection's checks.
     */
    private final boolean ignoreSsl;

    /**
     * @param ignoreSsl trust any server certificate on https
     */
    public FidsServiceRequests(boolean ignoreSsl) {
        this.ignoreSsl = ignoreSsl;
    }

    /**
     * serverAddress is concatenated with no separator, here and in every method below, so it must
     * end with '/'. For example, a base ending in v1/ gives v1/versions.
     */
    public ResponseContainer getVersionInfo(String serverAddress) throws NotAvailableException, ProxyAuthenticationRequiredException {
        // A null body makes send skip the output stream, so a GET carries no body.
        Reply reply = send("GET", serverAddress + "versions", null);
        return new ResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * JsonObjectBuilder.add throws NullPointerException for a null String value, so each of the
     * six values must be non-null before anything is sent.
     */
    public CreateDeviceContainer createDevice(String serverAddress, String deviceName, String appName, String deviceModel, String osName, String osVersion, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObject body = Json.createObjectBuilder().add("deviceName", deviceName).add("appName", appName).add("deviceModel", deviceModel)
                .add("osName", osName).add("osVersion", osVersion).add("deviceToken", deviceToken).build();
        Reply reply = send("POST", serverAddress + "devices", body);
        return new CreateDeviceContainer(reply.succeeded(), reply.body);
    }

    /**
     * deviceId is an Integer: a null id is unboxed in device() and throws NullPointerException
     * before send is called.
     */
    public ResponseContainer updateDevice(String serverAddress, String osVersion, Integer deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        Reply reply = send("PUT", serverAddress + "devices/" + deviceId, device(deviceId, deviceToken).add("osVersion", osVersion).build());
        return new ResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * On success the container parses accountDeviceId and the required level of assurance from the
     * body; on failure it keeps only the raw text.
     */
    public RegisterAccountDeviceContainer registerAccountDevice(String serverAddress, String userAccountName, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        Reply reply = send("POST", serverAddress + "accountDevices", device(deviceId, deviceToken).add("userAccountName", userAccountName).build());
        return new RegisterAccountDeviceContainer(reply.succeeded(), reply.body);
    }

    /**
     * String.valueOf writes a java.sql.Date as yyyy-MM-dd and a null date as the text null, so a
     * missing date is sent rather than failing here.
     */
    public ResponseContainer registerNewDeviceToExistingAccountRecoveryCode(String serverAddress, int deviceId, int accountDeviceId, String deviceToken, String givenNames, String familyName, Date dob, String recoveryCode) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObject body = device(deviceId, deviceToken).add("givenNames", givenNames).add("familyName", familyName)
                .add("birthDate", String.valueOf(dob)).add("recoveryCode", recoveryCode).build();
        Reply reply = send("POST", serverAddress + "accountDevices/" + accountDeviceId + "/recovery", body);
        return new ResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * accountDeviceId travels in the body here, not in the path as in the recovery call.
     */
    public RegisterCredentialCertRequestContainer registerCredentialCertRequest(String serverAddress, String deviceToken, int deviceId, int accountDeviceId, String certificateRequest) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObject body = device(deviceId, deviceToken).add("accountDeviceId", accountDeviceId).add("certificateRequest", certificateRequest).build();
        Reply reply = send("POST", serverAddress + "credentials", body);
        return new RegisterCredentialCertRequestContainer(reply.succeeded(), reply.body);
    }

    /**
     * @return the issued certificate, or null while it is not issued yet
     */
    public GetP7Container getP7(String serverAddress, String deviceToken, String transactionNumber, int accountDeviceId, int credentialId, int deviceId) throws NotAvailableException, ProxyAuthenticationRequiredException {
        // With query this gives, for example,
        // credentials/7/p7?deviceId=3&deviceToken=…&accountDeviceId=5&transactionNumber=…, with
        // each value URL-encoded.
        Reply reply = send("GET", serverAddress + "credentials/" + credentialId + "/p7" + query("deviceId", deviceId, "deviceToken", deviceToken,
                "accountDeviceId", accountDeviceId, "transactionNumber", transactionNumber), null);
        // A 202 means the certificate is not ready, and the caller gets null instead of a
        // container, so it must check for null before reading succeeded. Any other status, error
        // or not, gives a container.
        if (reply.status == HttpURLConnection.HTTP_ACCEPTED) {
            return null;
        }
        return new GetP7Container(reply.succeeded(), reply.body);
    }

    /**
     * details is copied member by member into a nested object in HashMap iteration order, which is
     * unspecified. SignDataInput.getAccountUpdateMessage sorts the same map with a TreeMap for the
     * signed text. A null map, or a null value inside it, throws NullPointerException.
     */
    public ResponseContainer updateAccountDetails(String serverAddress, int deviceId, String deviceToken, int credentialId, int accountDeviceId, String signedData, HashMap<String, String> details) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObjectBuilder detailsJson = Json.createObjectBuilder();
        details.forEach(detailsJson::add);
        JsonObject body = signed(deviceId, deviceToken, credentialId, accountDeviceId, signedData).add("details", detailsJson).build();
        Reply reply = send("PUT", serverAddress + "accounts/details", body);
        return new ResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * deviceId arrives as text and is parsed here; anything that is not a decimal int throws
     * NumberFormatException before any request.
     */
    public ResponseContainer updateUAN(String serverAddress, String uan, int accountDeviceId, int credentialId, String deviceToken, String deviceId, String signedData) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObject body = signed(Integer.parseInt(deviceId), deviceToken, credentialId, accountDeviceId, signedData).add("userAccountName", uan).build();
        Reply reply = send("PUT", serverAddress + "accounts/userName", body);
        return new ResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * A read sent as POST to a query path, so the signed fields go in the JSON body.
     */
    public ResponseContainer getAccountDetails(String serverAddress, String signedData, int credentialId, int accountDeviceId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        Reply reply = send("POST", serverAddress + "accounts/details/query", signed(deviceId, deviceToken, credentialId, accountDeviceId, signedData).build());
        return new ResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * accountDeviceId is text here and is put into the path as given; only the values passed
     * through query are URL-encoded.
     */
    public UserNameResponseContainer getUserName(String serverAddress, String accountDeviceId, int credentialId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        Reply reply = send("GET", serverAddress + "accountDevices/" + accountDeviceId + "/userName"
                + query("deviceId", deviceId, "deviceToken", deviceToken, "credentialId", credentialId), null);
        return new UserNameResponseContainer(reply.succeeded(), reply.body);
    }

    /**
     * The body lists the login requests waiting for this device; FidsHarness.pendingRequest takes
     * the first one from this container.
     */
    public RetrieveAuthReqContainer retrieveAuthReq(String serverAddress, String accountDeviceId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        Reply reply = send("GET", serverAddress + "accountDevices/" + accountDeviceId + "/authRequests" + query("deviceId", deviceId, "deviceToken", deviceToken), null);
        return new RetrieveAuthReqContainer(reply.succeeded(), reply.body);
    }

    /**
     * Both accountDeviceId and devReqId are placed in the path, and only refCode is added to the
     * device fields in the body.
     */
    public ReferenceCodeCheckContainer checkReferenceCode(String serverAddress, String accountDeviceId, String devReqId, String refCode, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        Reply reply = send("POST", serverAddress + "accountDevices/" + accountDeviceId + "/authRequests/" + devReqId + "/referenceCode",
                device(deviceId, deviceToken).add("refCode", refCode).build());
        return new ReferenceCodeCheckContainer(reply.succeeded(), reply.body);
    }

    /**
     * The same signed fields as the account calls, plus refCode and the request's array.
     */
    public CompleteAuthReqContainer completeAuthReq(String serverAddress, String refCode, int accountDeviceId, int credentialId, String signedData, JsonArray array, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObject body = signed(deviceId, deviceToken, credentialId, accountDeviceId, signedData).add("refCode", refCode).add("array", array).build();
        Reply reply = send("POST", serverAddress + "authRequests/complete", body);
        return new CompleteAuthReqContainer(reply.succeeded(), reply.body);
    }

    /**
     * The body matches completeAuthReq's without signedData, and the reply reuses
     * CompleteAuthReqContainer.
     */
    public CompleteAuthReqContainer cancelAuthReq(String serverAddress, String refCode, int accountDeviceId, int credentialId, JsonArray array, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        JsonObject body = device(deviceId, deviceToken).add("credentialId", credentialId).add("accountDeviceId", accountDeviceId)
                .add("refCode", refCode).add("array", array).build();
        Reply reply = send("POST", serverAddress + "authRequests/cancel", body);
        return new CompleteAuthReqContainer(reply.succeeded(), reply.body);
    }

    /**
     * Every JSON body starts here. A builder is returned so callers can add members before build.
     */
    private JsonObjectBuilder device(int deviceId, String deviceToken) {
        return Json.createObjectBuilder().add("deviceId", deviceId).add("deviceToken", deviceToken);
    }

    /**
     * Each call that takes signedData builds its body on this: the device fields plus
     * credentialId, accountDeviceId and signedData.
     */
    private JsonObjectBuilder signed(int deviceId, String deviceToken, int credentialId, int accountDeviceId, String signedData) {
        return device(deviceId, deviceToken).add("credentialId", credentialId).add("accountDeviceId", accountDeviceId).add("signedData", signedData);
    }

    /**
     * Takes alternating names and values: the first pair gets '?' and later pairs get '&'. Values
     * are URL-encoded as UTF-8, names are appended as given, and a null value becomes the text
     * null. For example, query("deviceId", 3, "deviceToken", "a b") gives
     * ?deviceId=3&deviceToken=a+b. No arguments give an empty string, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private String query(Object... namesAndValues) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(namesAndValues[i]).append("=")
                    .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    /**
     * Makes one attempt with no retry. It returns a Reply for every status except 407, including
     * 4xx and 5xx, so callers decide by succeeded().
     */
    private Reply send(String method, String url, JsonObject body) throws NotAvailableException, ProxyAuthenticationRequiredException {
        // the query holds the device token: it is left out of the log and the messages
        String call = method + " " + url.split("\\?")[0];
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "FidsServiceRequests - " + call);
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it also ends as
            // NotAvailableException.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Only https connections are changed; on plain http the flag has no effect.
            if (ignoreSsl && con instanceof HttpsURLConnection) {
                trustAnyCertificate((HttpsURLConnection) con);
            }
            // The JDK default is 0, which waits without limit. A timeout throws
            // SocketTimeoutException, which is caught below as an IOException.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            // This must happen before getOutputStream or getResponseCode, either of which
            // connects.
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // getOutputStream throws unless output is enabled first. The try-with-resources
                // closes the stream once the body is written.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    // Encoded as UTF-8, which is the JSON default the Content-Type implies.
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if it has not been sent and reads the status line; no reply at all
            // surfaces as an IOException.
            int status = con.getResponseCode();
            // A plain-http proxy returns 407 as an ordinary status. The connection is dropped
            // because its body is never read.
            if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                con.disconnect();
                throw new ProxyAuthenticationRequiredException("proxy authentication required for " + call);
            }
            // Below 400 the body is on getInputStream; from 400 up that method throws, so the
            // error stream is read instead. getErrorStream returns null when there is no body,
            // which gives empty text, so Reply.body is never null. For example, a 404 with a JSON
            // error body gives Reply(404, that JSON).
            try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new Reply(status, text);
            }
        } catch (IOException | GeneralSecurityException e) {
            // a proxy that refuses to tunnel https without credentials reports its 407 this way
            String message = String.valueOf(e.getMessage());
            // String.valueOf turns a null message into the text null, so contains never meets
            // null. Both parts must match; any other IOException, or a GeneralSecurityException
            // from trustAnyCertificate, becomes NotAvailableException.
            if (message.contains("Unable to tunnel through proxy") && message.contains(" 407")) {
                throw new ProxyAuthenticationRequiredException("proxy authentication required: " + e.getMessage());
            }
            // The cause is kept, and the message uses call, so the query is left out.
            throw new NotAvailableException("could not reach " + call, e);
        }
    }

    /**
     * Affects only this connection. It installs a socket factory whose trust manager runs no
     * checks on any chain, and a hostname verifier that accepts every host. A new SSLContext is
     * built on each call; the null key managers and random leave those to the installed providers.
     */
    private void trustAnyCertificate(HttpsURLConnection con) throws GeneralSecurityException {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // A NoSuchAlgorithmException here is a GeneralSecurityException and ends in send as
        // NotAvailableException.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustAll}, null);
        con.setSSLSocketFactory(context.getSocketFactory());
        con.setHostnameVerifier((host, session) -> true);
    }

    /**
     * The status and decoded text of one exchange, as passed to the containers.
     */
    private static class Reply {

        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Covers 2xx only: 200, 202 and 299 give true, while 300 and 404 give false. getP7 handles
         * 202 before this is read.
         */
        boolean succeeded() {
            return status >= 200 && status < 300;
        }
    }
}
