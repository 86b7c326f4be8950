/*
 * Checks the rules behind the jobs without screens: field validators and strict date parsing, the
 * part-by-part minimum version check, the reading of error bodies and the alerts made from them,
 * and the server's refusals and retry countdowns. Tests that talk to the server use the same
 * helpers as JobsTest: a fresh account from newAccount(uniqueName()), tasks through run, and
 * alertText to read the alert a failure leaves on the state. Proxy tests open their own listeners
 * and stop them, or clear the properties and file they set, in finally.
 */
package quaneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quaneren.FidsHarness.*;

import alert.AlertElementFromServer;

import au.gov.abr.akm.exceptions.IncorrectPasswordException;

import com.sun.net.httpserver.HttpServer;

import exceptions.NoMoreRetriesException;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsOps.containers.ErrorContainer;
import fidsOps.containers.ResponseErrorContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.DateOfBirthAttribute;
import fidsOps.utils.EmailAttribute;
import fidsOps.utils.FamilyNameAttribute;
import fidsOps.utils.GivenNamesAttribute;
import fidsOps.utils.InputValidation;
import fidsOps.utils.PasswordAttribute;
import fidsOps.utils.UsernameAttribute;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.text.ParseException;

import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import privemex.PrivemexState;
import quaneren.tasks.CreateAccountTask;
import quaneren.tasks.LoginTask;
import quaneren.tasks.ReferenceCheckTask;
import quaneren.tasks.VersionCheckTask;
import requests.RecoverAccountOperation;
import utils.Alerts;
import utils.ConnectionUtils;
import utils.TesterUtils;
import utils.VersionCheckParser;

/**
 * The rules and error paths that the jobs rest on.
 */
class RulesTest {

    /**
     * A server error body whose description carries an HTML link; serverErrorsBecomeAlerts shows
     * it becomes an AlertElementFromServer whose text still holds "contact us".
     */
    static final String CONTACT_US = "{\"errors\":[{\"code\":\"31060 (422)\",\"title\":\"Invalid attempt\",\"description\":\"You will need to <a href=\\\"https://example.gov.au\\\">contact us</a> for a new code.\"}]}";
    /**
     * One error with a code, a title and a plain description, used both for parsing and as an
     * alert whose text shows the title.
     */
    static final String PLAIN_ERROR = "{\"errors\":[{\"code\":\"35001 (422)\",\"title\":\"Invalid username\",\"description\":\"Already registered.\"}]}";

    @BeforeAll
    static void start() throws Exception {
        startOnce();
    }

    @Test
    void attributesRequireAValueOfTheirForm() {
        // "Abcdefghi1" (10 characters with upper case, lower case and a digit) and "Abcdefghi!"
        // both pass, so a symbol can stand in place of the digit.
        assertTrue(new PasswordAttribute().isValid("Abcdefghi1"));
        assertTrue(new PasswordAttribute().isValid("Abcdefghi!"));
        PasswordAttribute password = new PasswordAttribute();
        // Refused are "abcdefghi1" (no upper case), "Abcdefgh1" (nine characters) and "Abcdefghij"
        // (letters only); the message is read from the same instance after a failed isValid.
        assertFalse(password.isValid("abcdefghi1"));
        assertEquals("Password does not meet the requirements above", password.getErrorMessage());
        assertFalse(password.isValid("Abcdefgh1"));
        assertFalse(password.isValid("Abcdefghij"));
        UsernameAttribute username = new UsernameAttribute();
        // An empty username has its own message; a space is refused while '.' and '@' are allowed.
        assertFalse(username.isValid(""));
        assertEquals("Username is required", username.getErrorMessage());
        assertFalse(username.isValid("jane citizen"));
        assertTrue(username.isValid("jane.citizen@home"));
        assertTrue(new EmailAttribute().isValid("jane@example.com"));
        assertFalse(new EmailAttribute().isValid("jane.example.com"));
        assertTrue(new GivenNamesAttribute().isValid("Mary-Jane"));
        assertFalse(new FamilyNameAttribute().isValid("O'Brien 3"));
        // Dates of birth are accepted only in dd/MM/yyyy form, and the ISO form is refused.
        assertTrue(new DateOfBirthAttribute().isValid("29/02/1980"));
        assertFalse(new DateOfBirthAttribute().isValid("1980-02-29"));
    }

    @Test
    void datesOfBirthAreParsedStrictly() throws Exception {
        InputValidation validation = new InputValidation();
        // doDobFormat turns dd/MM/yyyy into yyyy-MM-dd, e.g. "29/02/1980" into "1980-02-29", and
        // getDobDate parses that into a Date.
        assertEquals("1980-02-29", validation.doDobFormat("29/02/1980"));
        assertEquals(Date.valueOf("1980-02-29"), validation.getDobDate(validation.doDobFormat("29/02/1980")));
        // 1981 is not a leap year, so 29 February 1981 is refused instead of rolling over to 1
        // March; an empty string and a non-digit day also throw ParseException.
        assertThrows(ParseException.class, () -> validation.getDobDate(validation.doDobFormat("29/02/1981")));
        assertThrows(ParseException.class, () -> validation.getDobDate(validation.doDobFormat("")));
        assertThrows(ParseException.class, () -> validation.getDobDate("1980-02-2x"));
        // getDisplayDob goes the other way, from a Date back to dd/MM/yyyy.
        assertEquals("29/02/1980", new PrivemexState().getDisplayDob(Date.valueOf("1980-02-29")));
    }

    @Test
    void theMinimumVersionIsComparedPartByPart() {
        // this build is 1.0.0
        assertTrue(minVersionMet("1"));
        // Parts are compared left to right as numbers: a minimum of 0.10 is met because its first
        // part, 0, is below 1, whatever follows; "1" is met too, so missing parts do not raise the
        // minimum.
        assertTrue(minVersionMet("0.10"));
        assertFalse(minVersionMet("1.0.0.1"));
        assertFalse(minVersionMet("1.1"));
        assertFalse(minVersionMet("one"));
    }

    private boolean minVersionMet(String minimum) {
        // The minimum sits in a one-entry appNames list under appName "java", with a url and a
        // message alongside.
        return new VersionCheckParser("{\"appNames\":[{\"appName\":\"java\",\"version\":\"" + minimum + "\",\"url\":\"u\",\"message\":\"m\"}]}").isMinVersionMet();
    }

    @Test
    void errorBodiesAreReadAndOtherBodiesGiveNoErrors() {
        // isExpectedErrorStructure tells whether a body holds the errors array; getAllErrors and
        // parseJson both read the entries out of it.
        assertTrue(ErrorContainer.isExpectedErrorStructure(PLAIN_ERROR));
        assertEquals("Invalid username", ErrorContainer.getAllErrors(PLAIN_ERROR).getFirst().getTitle());
        assertEquals("35001 (422)", ResponseErrorContainer.parseJson(PLAIN_ERROR).get(0).getCode());
        // A JSON body without errors, an HTML page and an empty string all fail the structure
        // check, and parseJson gives an empty list for each instead of throwing.
        for (String other : new String[] {"{\"accountDeviceId\":3}", "<html>Bad gateway</html>", ""}) {
            assertFalse(ErrorContainer.isExpectedErrorStructure(other));
            assertTrue(ResponseErrorContainer.parseJson(other).isEmpty());
        }
    }

    @Test
    void serverErrorsBecomeAlerts() {
        PrivemexState state = new PrivemexState();
        Alerts alerts = new Alerts();
        // An HTML description yields an AlertElementFromServer rather than a plain alert.
        alerts.setServerReturnedAlert(state, CONTACT_US);
        assertTrue(state.getAlertElement() instanceof AlertElementFromServer);
        assertTrue(alertText(state).contains("contact us"));
        // The same code with a plain-text description shows that description as it is.
        alerts.setServerReturnedAlert(state, "{\"errors\":[{\"code\":\"31060 (422)\",\"title\":\"Invalid attempt\",\"description\":\"Please contact us for a new code.\"}]}");
        assertTrue(alertText(state).contains("Please contact us for a new code."));
        alerts.setServerReturnedAlert(state, PLAIN_ERROR);
        assertTrue(alertText(state).contains("Invalid username"));
        // A body that is not an error structure falls back to the generic unexpected-error text.
        alerts.setServerReturnedAlert(state, "<html>Bad gateway</html>");
        assertTrue(alertText(state).contains("An unexpected error has occurred"));
    }

    @Test
    void aTakenUsernameIsRefusedOnCreation() throws Exception {
        String uan = uniqueName();
        newAccount(uan);
        PrivemexState device = newDevice(baseUrl(server), null);
        // A second device creating an account under a username that is already taken gets false
        // from run and "already registered" in the alert.
        assertFalse(run(new CreateAccountTask(device, uan)));
        assertTrue(alertText(device).contains("already registered"));
    }

    @Test
    void wrongRecoveryDetailsCountDownThenEndWithContactUs() throws Exception {
        String uan = uniqueName();
        PrivemexState owner = newAccount(uan);
        owner.setPasswordCacheTask(PASSWORD.toCharArray());
        String code = TesterUtils.getRecoveryCode(owner);
        RecoverAccountOperation recovery = new RecoverAccountOperation();
        PrivemexState device = newDevice(baseUrl(server), null);
        // Each attempt can be wrong in a different field (family name, then recovery code, then
        // date of birth), and all three count against the same account, the third throwing
        // NoMoreRetriesException.
        assertThrows(FailedToCompleteRequestException.class, () -> recovery.recoverAccount(device, uan, "", "Wrong", DOB, "1980-02-29", code));
        assertTrue(alertText(device).contains("You have 2 attempts remaining"));
        assertThrows(FailedToCompleteRequestException.class, () -> recovery.recoverAccount(device, uan, "", "Citizen", DOB, "1980-02-29", "WRONGCODE1"));
        assertTrue(alertText(device).contains("You have 1 attempt remaining"));
        // The date of birth goes in twice, as a Date and as its yyyy-MM-dd string, and both are
        // changed together here.
        assertThrows(NoMoreRetriesException.class, () -> recovery.recoverAccount(device, uan, "", "Citizen", Date.valueOf("1980-03-01"), "1980-03-01", code));
        assertTrue(alertText(device).contains("contact us"));
        // Once the account is locked, even the correct details are refused with
        // NoMoreRetriesException.
        assertThrows(NoMoreRetriesException.class, () -> recovery.recoverAccount(device, uan, "", "Citizen", DOB, "1980-02-29", code));
        // An unknown username is not held to the locked account and gets the generic
        // invalid-details message.
        assertThrows(FailedToCompleteRequestException.class, () -> recovery.recoverAccount(device, uniqueName(), "", "Citizen", DOB, "1980-02-29", code));
        assertTrue(alertText(device).contains("The details you provided are invalid"));
    }

    @Test
    void aWrongTypedReferenceCodeCountsDownThenFailsTheRequest() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        JsonObject login = startLogin(uan, false);
        // pendingRequest gets the login request that startLogin has just made, with the code not
        // shown to the device (false).
        AuthReqContainer request = pendingRequest(state);
        ReferenceCheckTask first = referenceCheck(state, request);
        // After the first wrong code, run returns false, no-more-retries is still false and two
        // attempts are left.
        assertFalse(run(first));
        assertFalse(first.getNoMoreRetries());
        assertTrue(alertText(state).contains("You have 2 attempts remaining"));
        // The result of the second wrong attempt is not checked; it only spends an attempt.
        run(referenceCheck(state, request));
        ReferenceCheckTask last = referenceCheck(state, request);
        // The third wrong code ends it: the task reports no more retries, and the server marks the
        // login cancelled.
        assertFalse(run(last));
        assertTrue(last.getNoMoreRetries());
        assertTrue(alertText(state).contains("authentication attempt failed"));
        assertEquals("cancelled", loginStatus(login));
    }

    private ReferenceCheckTask referenceCheck(PrivemexState state, AuthReqContainer request) {
        // Each check here sends the same typed code "ZZZZZ" with the correct password, so only the
        // code can be at fault.
        return new ReferenceCheckTask(state, request, state.getAccountDeviceId(), "ZZZZZ", state.getDeviceId(), state.getDeviceToken(), PASSWORD.toCharArray());
    }

    @Test
    void aWrongPasswordIsRefusedByTheKeyStore() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        JsonObject login = startLogin(uan, true);
        AuthReqContainer request = pendingRequest(state);
        // A wrong password fails LoginTask with "Invalid password" and leaves the login pending,
        // so the request is not answered; the key store's changePassword refuses the same password
        // with IncorrectPasswordException.
        assertFalse(run(new LoginTask(state, state.getCredentialId(), request.refCode, state.getAccountDeviceId(), "Wrong-Password9".toCharArray(), request)));
        assertTrue(alertText(state).contains("Invalid password"));
        assertEquals("pending", loginStatus(login));
        assertThrows(IncorrectPasswordException.class, () -> state.getKeystoreAccessor().changePassword("Wrong-Password9".toCharArray(), "Another-Pass3".toCharArray()));
    }

    @Test
    void proxyConfigFileSetsTheProxy() throws Exception {
        // The config file sits under PriveMex, relative to the working directory, and gives
        // useProxy, host and port as strings.
        Files.createDirectories(Path.of("PriveMex"));
        Files.writeString(Path.of("PriveMex/proxyConfig.txt"), "{\"useProxy\":\"true\",\"proxyLocation\":\"proxy.example\",\"proxyPort\":\"3128\"}");
        try {
            new ConnectionUtils().doProxyDetailsFromConfig();
            // One read sets the proxy for both schemes: the test checks the https host and the
            // http port.
            assertEquals("proxy.example", System.getProperty("https.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
        } finally {
            // The finally deletes the file and clears all four properties, so later tests in the
            // same JVM do not go through proxy.example.
            Files.delete(Path.of("PriveMex/proxyConfig.txt"));
            for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
                System.clearProperty(property);
            }
        }
    }

    @Test
    void proxyAuthenticationAndNoConnectionRaiseTheirExceptions() throws Exception {
        HttpServer proxy = proxyRefusing();
        int closedPort;
        // A port taken from a socket on port 0 and then closed has no listener, so a request to it
        // fails to connect and gives NotAvailableException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            FidsServiceRequests requests = new FidsServiceRequests(false);
            // A proxy that asks for credentials is reported as
            // ProxyAuthenticationRequiredException, apart from NotAvailableException.
            assertThrows(ProxyAuthenticationRequiredException.class, () -> requests.getVersionInfo(address(proxy)));
            assertThrows(NotAvailableException.class, () -> requests.getVersionInfo("http://127.0.0.1:" + closedPort + "/"));
            PrivemexState state = new PrivemexState();
            state.setServerAddress(address(proxy));
            VersionCheckTask task = new VersionCheckTask(state);
            // Through VersionCheckTask the same refusal makes run return false and sets
            // getProxyAuthRequired, the flag JobsTest's new-device test also reads.
            assertFalse(run(task));
            assertTrue(task.getProxyAuthRequired());
        } finally {
            proxy.stop(0);
        }
    }
}
