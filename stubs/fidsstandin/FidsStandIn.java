/*
 * Each request goes through handle. It collapses repeated slashes, replaces every path segment of
 * one to nine digits with # and keeps those numbers as ids, then reads GET parameters or a JSON
 * body into one object. It calls route under a lock on the instance, so the handler threads never
 * touch the maps at once. A Fail becomes its status and error body, any other exception becomes a
 * 500, and NOT_YET becomes a 202. Devices own account devices, which link an account to a
 * credential. getP7 issues that credential's certificate on its first call and returns it on the
 * next, and signed calls verify signedData against it.
 */
package fidsstandin;

/*
 * A stand-in for the FIDS server, written for PriveMex testing (the real server can't be had).
 * It serves, under http://localhost:PORT/fids/api/v1/, the calls PriveMex makes: versions, devices,
 * account devices and recovery, credentials (certificates issued by its own CA, made at start),
 * account details and user name, login requests; plus rp/authRequests, which stands for a website
 * starting a login and reading its status. All state is kept in memory while it runs.
 *
 * Start it with: mvn -q compile exec:java -Dfids.args="--port 8080 --min-version 1.0.0"
 * Options: --port N (8080), --min-version V (1.0.0), --https (self-signed certificate),
 * --request-lifetime SECONDS (120). Tests start it in-process with start(0, "1.0.0", false, 120).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import fidsOps.utils.SignDataInput;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FidsStandIn {

    private static final String BASE = "/fids/api/v1/";
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final SecureRandom RND = new SecureRandom();
    private static final JsonObject NOT_YET = Json.createObjectBuilder().build(); // answered with 202

    /** A refusal: the status and the FIDS error body. */
    static class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, int n, String title, String description) {
            super(title);
            this.status = status;
            this.body = Json.createObjectBuilder().add("errors", Json.createArrayBuilder().add(Json.createObjectBuilder()
                    .add("code", n + " (" + status + ")").add("title", title).add("description", description))).build();
        }
    }

    static class Device {
        int id;
        String token;
    }

    static class Account {
        String name, recoveryCode, email = "", birthDate = "", givenNames = "", familyName = "";
        AccountDevice active;
        int recoveryTries = 3;
        boolean issued, dropped;
    }

    static class AccountDevice {
        int id;
        Device device;
        Account account;
        Credential credential;
    }

    static class Credential {
        int id;
        AccountDevice ad;
        PKCS10CertificationRequest csr;
        String transaction;
        X509Certificate cert;
    }

    static class AuthReq {
        int id, attempts = 3;
        Account account;
        String refCode, targetSite, time, status = "pending";
        boolean showRefCode;
        long created;
        JsonArray array;
    }

    private final String minVersion;
    private final long lifetimeMillis;
    private final boolean https;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<Integer, Device> devices = new HashMap<>();
    private final Map<Integer, AccountDevice> accountDevices = new HashMap<>();
    private final Map<Integer, Credential> credentials = new HashMap<>();
    private final Map<Integer, AuthReq> authReqs = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>(); // by lower-case name

    public static void main(String[] args) throws Exception {
        int port = 8080, lifetime = 120;
        String minVersion = "1.0.0";
        boolean https = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--min-version" -> minVersion = args[++i];
                case "--https" -> https = true;
                case "--request-lifetime" -> lifetime = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        FidsStandIn s = start(port, minVersion, https, lifetime);
        System.out.println("FIDS stand-in listening on " + s.url(BASE));
    }

    public static FidsStandIn start(int port, String minVersion, boolean https, int requestLifetimeSeconds) throws Exception {
        return new FidsStandIn(port, minVersion, https, requestLifetimeSeconds);
    }

    private FidsStandIn(int port, String minVersion, boolean https, int lifetimeSeconds) throws Exception {
        this.minVersion = minVersion;
        this.https = https;
        this.lifetimeMillis = lifetimeSeconds * 1000L;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, RND);
        caKeys = gen.generateKeyPair();
        // one self-signed certificate: the CA that issues credentials, and the https server's certificate
        X500Name name = new X500Name("CN=FIDS Stand-In");
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), new Date(), twoYears(), name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                    new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        caCert = sign(b);
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            char[] pw = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("fids", caKeys.getPrivate(), pw, new Certificate[] {caCert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(addr, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(addr, 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String url(String path) {
        return (https ? "https" : "http") + "://localhost:" + getPort() + path;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        int status = 200;
        JsonObject out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (!path.startsWith(BASE)) {
                throw notFound("Unknown path");
            }
            List<Integer> ids = new ArrayList<>();
            List<String> route = new ArrayList<>();
            for (String seg : path.substring(BASE.length()).split("/")) {
                if (seg.matches("\\d{1,9}")) {
                    ids.add(Integer.parseInt(seg));
                    seg = "#";
                }
                route.add(seg);
            }
            String method = ex.getRequestMethod();
            JsonObject in = method.equals("GET") ? query(ex) : body(ex);
            synchronized (this) {
                out = route(method + " " + String.join("/", route), ids, in);
            }
            if (out == NOT_YET) {
                status = 202;
            }
        } catch (Fail f) {
            status = f.status;
            out = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = new Fail(500, 30500, "Server error", String.valueOf(e)).body;
        }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] bytes = out.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            os.write(bytes);
        } catch (Exception e) {
            ex.close();
        }
    }

    private JsonObject route(String key, List<Integer> ids, JsonObject in) throws Exception {
        return switch (key) {
            case "GET versions" -> versions();
            case "POST devices" -> createDevice(in);
            case "PUT devices/#" -> {
                device(ids.get(0), str(in, "deviceToken"));
                yield JsonValue.EMPTY_JSON_OBJECT;
            }
            case "POST accountDevices" -> registerAccountDevice(in);
            case "POST accountDevices/#/recovery" -> recovery(ids.get(0), in);
            case "POST credentials" -> registerCredential(in);
            case "GET credentials/#/p7" -> getP7(ids.get(0), in);
            case "PUT accounts/details" -> updateAccountDetails(in);
            case "PUT accounts/userName" -> updateUAN(in);
            case "POST accounts/details/query" -> getAccountDetails(in);
            case "GET accountDevices/#/userName" -> {
                AccountDevice ad = accountDevice(in, ids.get(0));
                checkCredential(ad, in);
                linked(ad);
                yield obj().add("userName", ad.account.name).build();
            }
            case "GET accountDevices/#/authRequests" -> retrieveAuthReq(ids.get(0), in);
            case "POST accountDevices/#/authRequests/#/referenceCode" -> checkReferenceCode(ids.get(0), ids.get(1), in);
            case "POST authRequests/complete" -> completeAuthReq(in);
            case "POST authRequests/cancel" -> {
                AccountDevice ad = accountDevice(in, num(in, "accountDeviceId"));
                checkCredential(ad, in);
                findAuthReq(ad, in).status = "declined";
                yield JsonValue.EMPTY_JSON_OBJECT;
            }
            case "POST rp/authRequests" -> startLogin(in);
            case "GET rp/authRequests/#" -> {
                AuthReq r = authReqs.get(ids.get(0));
                if (r == null) {
                    throw notFound("Unknown login request");
                }
                pending(r);
                yield obj().add("status", r.status).build();
            }
            default -> throw notFound("Unknown path");
        };
    }

    private static JsonObject body(HttpExchange ex) throws Exception {
        String s = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
        if (s.isEmpty()) {
            return JsonValue.EMPTY_JSON_OBJECT;
        }
        try {
            return Json.createReader(new StringReader(s)).readObject();
        } catch (RuntimeException e) {
            throw bad("The body is not a JSON object");
        }
    }

    private static JsonObject query(HttpExchange ex) {
        JsonObjectBuilder b = obj();
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) {
                b.add(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return b.build();
    }

    private static JsonObjectBuilder obj() {
        return Json.createObjectBuilder();
    }

    private static int num(JsonObject in, String k) {
        JsonValue v = in.get(k);
        try {
            if (v instanceof JsonNumber) {
                return ((JsonNumber) v).intValueExact();
            }
            if (v instanceof JsonString) {
                return Integer.parseInt(((JsonString) v).getString().trim());
            }
        } catch (RuntimeException e) {
            // falls through to the refusal
        }
        throw bad("Missing or invalid " + k);
    }

    private static String str(JsonObject in, String k) {
        JsonValue v = in.get(k);
        if (v == null || v == JsonValue.NULL) {
            throw bad("Missing " + k);
        }
        return v instanceof JsonString ? ((JsonString) v).getString() : v.toString();
    }

    private static String opt(JsonObject in, String k) {
        return in.get(k) == null || in.get(k) == JsonValue.NULL ? "" : str(in, k);
    }

    private static Fail bad(String description) {
        return new Fail(400, 30400, "Bad request", description);
    }

    private static Fail notFound(String description) {
        return new Fail(404, 30404, "Not found", description);
    }

    private static Fail forbidden(String description) {
        return new Fail(403, 30403, "Forbidden", description);
    }

    private static Fail invalidSignature() {
        return new Fail(403, 35010, "Invalid signature", "The request could not be verified.");
    }

    private static String code(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(RND.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    private static String token() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String key(String userName) {
        return userName.trim().toLowerCase(Locale.ROOT);
    }

    // ---- checks ----

    private Device device(int id, String token) {
        Device d = devices.get(id);
        if (d == null || !d.token.equals(token)) {
            throw new Fail(401, 30401, "Invalid device", "The device is not known or its token is wrong.");
        }
        return d;
    }

    private Device device(JsonObject in) {
        return device(num(in, "deviceId"), str(in, "deviceToken"));
    }

    private AccountDevice accountDevice(JsonObject in, int id) {
        Device d = device(in);
        AccountDevice ad = accountDevices.get(id);
        if (ad == null || ad.device != d) {
            throw forbidden("The account device does not belong to this device.");
        }
        return ad;
    }

    private Credential credential(AccountDevice ad, JsonObject in) {
        Credential c = credentials.get(num(in, "credentialId"));
        if (c == null || c.ad != ad) {
            throw forbidden("The credential does not belong to this account device.");
        }
        return c;
    }

    private void checkCredential(AccountDevice ad, JsonObject in) {
        if (in.containsKey("credentialId")) {
            credential(ad, in);
        }
    }

    /** The account device is the active one of a live account. */
    private static boolean usable(AccountDevice ad) {
        return !ad.account.dropped && ad.account.active == ad;
    }

    private static void linked(AccountDevice ad) {
        if (!usable(ad)) {
            throw forbidden("The account device is not linked to the account.");
        }
    }

    /** The credential of a signed call; it must be the active one of its account device. */
    private Credential signer(JsonObject in) {
        AccountDevice ad = accountDevice(in, num(in, "accountDeviceId"));
        Credential c = credential(ad, in);
        if (!usable(ad) || ad.credential != c) {
            throw invalidSignature();
        }
        return c;
    }

    private static void verify(Credential c, String message, JsonObject in) {
        String signed = str(in, "signedData");
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(c.cert);
            s.update(message.getBytes(UTF_8));
            if (s.verify(Base64.getDecoder().decode(signed))) {
                return;
            }
        } catch (Exception e) {
            // falls through to the refusal
        }
        throw invalidSignature();
    }

    private boolean pending(AuthReq r) {
        if (r.status.equals("pending") && System.currentTimeMillis() - r.created > lifetimeMillis) {
            r.status = "cancelled";
        }
        return r.status.equals("pending");
    }

    private AuthReq findAuthReq(AccountDevice ad, JsonObject in) {
        JsonValue array = in.get("array");
        if (array instanceof JsonString) {
            array = Json.createReader(new StringReader(((JsonString) array).getString())).readValue();
        }
        for (AuthReq r : authReqs.values()) {
            if (r.array.equals(array) && pending(r)) {
                if (r.account != ad.account) {
                    throw forbidden("The login request belongs to another account.");
                }
                return r;
            }
        }
        throw notFound("No pending login request matches.");
    }

    // ---- certificates ----

    private static BigInteger serial() {
        return new BigInteger(64, RND).add(BigInteger.ONE);
    }

    private static Date twoYears() {
        return Date.from(ZonedDateTime.now().plusYears(2).toInstant());
    }

    private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    // ---- calls ----

    private JsonObject versions() {
        return obj().add("appNames", Json.createArrayBuilder().add(obj().add("appName", "java").add("version", minVersion)
                .add("url", url("/download")).add("message", "Please update PriveMex"))).build();
    }

    private JsonObject createDevice(JsonObject in) {
        Device d = new Device();
        d.id = devices.size() + 1;
        d.token = opt(in, "deviceToken").isEmpty() ? token() : str(in, "deviceToken");
        devices.put(d.id, d);
        return obj().add("deviceId", d.id).add("deviceToken", d.token).build();
    }

    private JsonObject registerAccountDevice(JsonObject in) {
        Device d = device(in);
        String name = str(in, "userAccountName").trim();
        if (name.isEmpty()) {
            throw new Fail(422, 35001, "Invalid username", "A username is required.");
        }
        Account a = accounts.get(key(name));
        if (a != null && !a.issued) {
            a.dropped = true;
            a = null;
        }
        AccountDevice ad = new AccountDevice();
        ad.id = accountDevices.size() + 1;
        ad.device = d;
        int required = a == null ? 0 : 1;
        if (a == null) {
            a = new Account();
            a.name = name;
            a.recoveryCode = code(10);
            a.active = ad;
            accounts.put(key(name), a);
        }
        ad.account = a;
        accountDevices.put(ad.id, ad);
        return obj().add("accountDeviceId", ad.id).add("levelOfAssuranceRequired", required).build();
    }

    private JsonObject recovery(int id, JsonObject in) {
        AccountDevice ad = accountDevice(in, id);
        Account a = ad.account;
        if (a.dropped) {
            throw forbidden("The account no longer exists.");
        }
        if (a.recoveryTries == 0) {
            throw new Fail(422, 31060, "Invalid attempt", "The details you provided were invalid. You will need to "
                    + "<a href=\"https://www.ato.gov.au/ausidaccess\">contact us</a> to receive a new recovery code.");
        }
        String given = opt(in, "givenNames").trim();
        boolean match = str(in, "familyName").trim().equalsIgnoreCase(a.familyName)
                && str(in, "birthDate").trim().equals(a.birthDate)
                && str(in, "recoveryCode").trim().equals(a.recoveryCode)
                && (given.isEmpty() || given.equalsIgnoreCase(a.givenNames));
        if (!match) {
            return obj().add("retryCount", --a.recoveryTries).build();
        }
        a.active = ad;
        a.recoveryTries = 3;
        return obj().add("levelOfAssuranceReached", 1).add("levelOfAssuranceRequired", 1).build();
    }

    private JsonObject registerCredential(JsonObject in) {
        AccountDevice ad = accountDevice(in, num(in, "accountDeviceId"));
        linked(ad);
        PKCS10CertificationRequest csr = null;
        try {
            csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(str(in, "certificateRequest")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                csr = null;
            }
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            csr = null;
        }
        if (csr == null) {
            throw bad("The certificate request is not valid.");
        }
        Credential c = new Credential();
        c.id = credentials.size() + 1;
        c.ad = ad;
        c.csr = csr;
        c.transaction = token();
        credentials.put(c.id, c);
        return obj().add("credentialId", c.id).add("transactionNumber", c.transaction).build();
    }

    private JsonObject getP7(int id, JsonObject in) throws Exception {
        AccountDevice ad = accountDevice(in, num(in, "accountDeviceId"));
        Credential c = credentials.get(id);
        if (c == null || c.ad != ad) {
            throw forbidden("The credential does not belong to this account device.");
        }
        if (!c.transaction.equals(str(in, "transactionNumber"))) {
            throw notFound("Unknown transaction.");
        }
        if (c.cert == null) {
            c.cert = sign(new JcaX509v3CertificateBuilder(caCert, serial(), new Date(), twoYears(), c.csr.getSubject(),
                    new JcaPKCS10CertificationRequest(c.csr).getPublicKey()));
            ad.credential = c;
            ad.account.issued = true;
            return NOT_YET;
        }
        byte[] p7 = CertificateFactory.getInstance("X.509").generateCertPath(List.of(c.cert)).getEncoded("PKCS7");
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(c.cert.getEncoded()));
        return obj().add("pkcs7", Base64.getEncoder().encodeToString(p7)).add("fingerprint", fingerprint).build();
    }

    private JsonObject updateAccountDetails(JsonObject in) {
        Credential c = signer(in);
        if (!(in.get("details") instanceof JsonObject)) {
            throw bad("Missing details");
        }
        HashMap<String, String> details = new HashMap<>();
        in.getJsonObject("details").forEach((k, v) -> details.put(k, v instanceof JsonString ? ((JsonString) v).getString() : v.toString()));
        verify(c, new SignDataInput().getAccountUpdateMessage(c.ad.device.id, str(in, "deviceToken"), c.id, c.ad.id, details), in);
        Account a = c.ad.account;
        a.email = details.getOrDefault("email", a.email);
        a.birthDate = details.getOrDefault("birthDate", a.birthDate);
        a.givenNames = details.getOrDefault("givenNames", a.givenNames);
        a.familyName = details.getOrDefault("familyName", a.familyName);
        return JsonValue.EMPTY_JSON_OBJECT;
    }

    private JsonObject updateUAN(JsonObject in) {
        Credential c = signer(in);
        String name = str(in, "userAccountName");
        verify(c, new SignDataInput().getAccountUANMessage(name, Integer.toString(c.id), Integer.toString(c.ad.device.id),
                str(in, "deviceToken")), in);
        Account a = c.ad.account;
        Account other = accounts.get(key(name));
        if (name.isBlank() || other != null && other != a && other.issued) {
            throw new Fail(422, 35001, "Invalid username", "The username you provided is already registered to an "
                    + "PriveMex account. Check your details and try again.");
        }
        if (other != null && other != a) {
            other.dropped = true;
        }
        accounts.remove(key(a.name));
        a.name = name.trim();
        accounts.put(key(name), a);
        return JsonValue.EMPTY_JSON_OBJECT;
    }

    private JsonObject getAccountDetails(JsonObject in) {
        Credential c = signer(in);
        verify(c, new SignDataInput().getAccountDetailsMessage(Integer.toString(c.ad.device.id), str(in, "deviceToken"),
                Integer.toString(c.id), Integer.toString(c.ad.id)), in);
        Account a = c.ad.account;
        return obj().add("email", a.email).add("givenNames", a.givenNames).add("familyName", a.familyName)
                .add("birthDate", a.birthDate).add("recoveryCode", a.recoveryCode).build();
    }

    private JsonObject retrieveAuthReq(int id, JsonObject in) {
        AccountDevice ad = accountDevice(in, id);
        linked(ad);
        JsonArrayBuilder list = Json.createArrayBuilder();
        for (AuthReq r : authReqs.values()) {
            if (r.account == ad.account && pending(r)) {
                list.add(obj().add("authReqId", r.id).add("devReqId", r.id).add("refCode", r.showRefCode ? r.refCode : "")
                        .add("targetSite", r.targetSite).add("requestTime", r.time).add("array", r.array));
            }
        }
        return obj().add("authRequests", list).build();
    }

    private JsonObject checkReferenceCode(int adId, int reqId, JsonObject in) {
        AccountDevice ad = accountDevice(in, adId);
        linked(ad);
        AuthReq r = authReqs.get(reqId);
        if (r == null || r.account != ad.account || !pending(r)) {
            throw notFound("No pending login request with that id.");
        }
        if (str(in, "refCode").trim().equalsIgnoreCase(r.refCode)) {
            return obj().add("correct", true).build();
        }
        if (--r.attempts == 0) {
            r.status = "cancelled";
        }
        return obj().add("correct", false).add("attemptsRemaining", r.attempts).build();
    }

    private JsonObject completeAuthReq(JsonObject in) {
        Credential c = signer(in);
        AuthReq r = findAuthReq(c.ad, in);
        String refCode = str(in, "refCode");
        if (!refCode.trim().equalsIgnoreCase(r.refCode)) {
            throw new Fail(422, 31050, "Invalid reference code", "The reference code does not match the login request.");
        }
        verify(c, new SignDataInput().getLoginMessage(refCode, Integer.toString(c.id), Integer.toString(c.ad.device.id),
                str(in, "deviceToken"), "success"), in);
        r.status = "accepted";
        return JsonValue.EMPTY_JSON_OBJECT;
    }

    private JsonObject startLogin(JsonObject in) {
        Account a = accounts.get(key(str(in, "userName")));
        if (a == null || a.dropped) {
            throw notFound("Unknown user.");
        }
        JsonValue show = in.get("showRefCode");
        AuthReq r = new AuthReq();
        r.id = authReqs.size() + 1;
        r.account = a;
        r.refCode = code(4);
        r.targetSite = opt(in, "targetSite");
        r.showRefCode = show == JsonValue.TRUE || show instanceof JsonString && ((JsonString) show).getString().equalsIgnoreCase("true");
        r.time = LocalDateTime.now().format(TIME);
        r.created = System.currentTimeMillis();
        r.array = Json.createArrayBuilder().add(token()).build();
        authReqs.put(r.id, r);
        return obj().add("authReqId", r.id).add("refCode", r.refCode).build();
    }
}
