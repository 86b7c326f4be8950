/*
 * Drives user jobs end to end: a test makes a fresh account with newAccount(uniqueName()) or a
 * bare device with newDevice, runs program tasks through run, whose boolean result it asserts, and
 * then checks the effect by reading it back with another task, with load(), with loginStatus or
 * with alertText. Screen tests build the home screen on the JavaFX thread, poll its text with
 * waitFor, and then type and click through answer, which finds controls with the depth-first find.
 * Tests that try a proxy change the server address held in the PrivemexState and must point it
 * back at baseUrl(server) before the next real request.
 */
package quaneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quaneren.FidsHarness.*;

import com.sun.net.httpserver.HttpServer;

import fidsstandin.FidsStandIn;

import java.sql.Date;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import persistance.Load;
import privemex.PrivemexState;
import quaneren.international.TranslateMessage;
import quaneren.tasks.AccountUpdateTask;
import quaneren.tasks.ChangeDetailsTask;
import quaneren.tasks.GetAllDetailsTask;
import quaneren.tasks.GetUanTask;
import quaneren.tasks.HaveAccountAlreadyPasswordResetTask;
import quaneren.tasks.HaveAccountAlreadyTask;
import quaneren.tasks.VersionCheckTask;
import torteRel.KeystoreAccessor;
import utils.Alerts;
import utils.TesterUtils;

/**
 * One test a job, through the tasks and screens as the program joins them, against the FIDS stand-in.
 */
class JobsTest {

    /**
     * Fifteen characters mixing upper case, lower case, a hyphen and a digit, so it meets the rule
     * in ABRKeyStore.doesPasswordMatchPolicy: at least 10 characters, with upper case, lower case
     * and a non-letter.
     */
    static final String NEW_PASSWORD = "Battery-Staple2";

    @BeforeAll
    static void start() throws Exception {
        // RulesTest's @BeforeAll calls the same startOnce; the static server field that tests pass
        // to baseUrl is reached through the FidsHarness static import.
        startOnce();
    }

    @Test
    void createAccountRegistersTheDevice() throws Exception {
        PrivemexState state = newAccount(uniqueName());
        // The state returned by newAccount is set aside and a second PrivemexState is taken from
        // load(), so the asserts below check that one: registration, the same credential id and a
        // key store that accepts PASSWORD.
        PrivemexState loaded = load();
        assertTrue(new Load().isAlreadyRegistered(loaded));
        assertEquals(state.getCredentialId(), loaded.getCredentialId());
        assertTrue(loaded.getKeystoreAccessor().isCorrectPassword(PASSWORD.toCharArray()));
        // List.of() is compared by equals with whatever list openDataFiles returns, so any entry
        // left in it fails the test and shows in the failure message.
        assertEquals(List.of(), openDataFiles());
    }

    @Test
    void homeScreenShowsALoginRequestAndAcceptingItWithTheShownCodeSignsIt() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        // The boolean picks how the code reaches the user: with true the home screen shows
        // "Reference code: …" and answer passes no code; with false the screen shows only the
        // requesting site and the code must be typed, as the next test does.
        JsonObject login = startLogin(uan, true);
        Stage stage = showHome(state);
        // The screen text is polled until it holds the reference code that startLogin returned in
        // refCode.
        waitFor(() -> sceneText(stage).contains("Reference code: " + login.getString("refCode")));
        // A null reference code makes answer fill only the password before pressing the button
        // whose text contains "Accept".
        answer(stage, state, null, "Accept");
        waitFor(() -> sceneText(stage).contains("You successfully accepted an authentication request"));
        assertEquals("accepted", loginStatus(login));
    }

    @Test
    void acceptingWithATypedCodeChecksItThenSigns() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        JsonObject login = startLogin(uan, false);
        Stage stage = showHome(state);
        // With a typed code the screen has no "Reference code:" line to wait on, so the test waits
        // for the site line instead.
        waitFor(() -> sceneText(stage).contains("Requesting access to: example.gov.au"));
        // Passing login's refCode makes answer fill the plain text field as well as the password.
        answer(stage, state, login.getString("refCode"), "Accept");
        waitFor(() -> sceneText(stage).contains("You successfully accepted an authentication request"));
        assertEquals("accepted", loginStatus(login));
    }

    @Test
    void decliningALoginRequestCancelsIt() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        JsonObject login = startLogin(uan, true);
        Stage stage = showHome(state);
        waitFor(() -> sceneText(stage).contains("Requesting access to: example.gov.au"));
        // first behind a proxy that wants credentials, whose dialog the user cancels: the screen is usable again
        HttpServer proxy = proxyRefusing();
        // Changing the address in state sends the Decline below to the proxy even though the
        // screen was opened against the server.
        state.setServerAddress(address(proxy));
        answer(stage, state, null, "Decline");
        // proxyDialogButton reads windows and scenes, so it goes through onFx; it gives null until
        // the "Authentication required" stage is showing, which is what waitFor waits out.
        waitFor(() -> onFx(() -> proxyDialogButton("Cancel")) != null);
        // Cancel is fired on the FX thread; the lambda returns null only because onFx takes a call
        // that returns a value.
        onFx(() -> {
            proxyDialogButton("Cancel").fire();
            return null;
        });
        waitFor(() -> sceneText(stage).contains("Proxy authentication required"));
        // HttpServer.stop(0) closes the proxy at once, without waiting for open exchanges.
        proxy.stop(0);
        // The child count is read through onFx because the scene graph belongs to the FX thread;
        // the cast unboxes the generic result so assertEquals compares two ints.
        assertEquals(1, (int) onFx(() -> stage.getScene().getRoot().getChildrenUnmodifiable().size()));
        // The address goes back to baseUrl(server) before the second Decline; left on the stopped
        // proxy, that request could not reach the server.
        state.setServerAddress(baseUrl(server));
        answer(stage, state, null, "Decline");
        waitFor(() -> sceneText(stage).contains("You have declined an authentication request"));
        assertEquals("declined", loginStatus(login));
    }

    @Test
    void manageDetailsReadsTheAccountAfterThePasswordCheck() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        // The key store is checked before the password is cached, so a failure here points at the
        // saved key rather than at the task.
        assertTrue(state.getKeystoreAccessor().isCorrectPassword(PASSWORD.toCharArray()));
        // The account tasks take the password from this cache:
        // sessionExpiryStopsEditsWithTheSessionAlert removes it and AccountUpdateTask then fails
        // with "Session expired".
        state.setPasswordCacheTask(PASSWORD.toCharArray());
        GetAllDetailsTask task = new GetAllDetailsTask(state);
        // The task's getters are read only after run has returned true.
        assertTrue(run(task));
        assertEquals(uan, task.getUan());
        assertEquals("jane@example.com", task.getPersonalDetailsContainer().getEmail());
        assertEquals(DOB, task.getPersonalDetailsContainer().getDob());
        // Only the length of the recovery code is fixed here: ten characters, the same length as
        // the "WRONGCODE1" guess in RulesTest.
        assertEquals(10, task.getPersonalDetailsContainer().getRecoveryCode().length());
    }

    @Test
    void changeUsernameRenamesTheAccount() throws Exception {
        PrivemexState state = newAccount(uniqueName());
        state.setPasswordCacheTask(PASSWORD.toCharArray());
        String newName = uniqueName();
        // AccountUpdateTask takes the new username plus the device identifiers from the state;
        // getDeviceId is an int and is passed as its decimal string, e.g. 7 becomes "7".
        assertTrue(run(new AccountUpdateTask(state, newName, state.getAccountDeviceId(), state.getCredentialId(), state.getDeviceToken(), Integer.toString(state.getDeviceId()))));
        // The rename is confirmed by a separate GetUanTask rather than by the local state, so it
        // checks what the server now returns.
        GetUanTask uanTask = new GetUanTask(state);
        assertTrue(run(uanTask));
        assertEquals(newName, uanTask.getUan());
    }

    @Test
    void changePasswordReEncryptsTheSavedKey() throws Exception {
        PrivemexState state = newAccount(uniqueName());
        KeystoreAccessor keystore = state.getKeystoreAccessor();
        keystore.changePassword(PASSWORD.toCharArray(), NEW_PASSWORD.toCharArray());
        // saveStore runs before load(), so the reloaded state reads the key store as it stands
        // after the change.
        keystore.saveStore(state);
        PrivemexState reloaded = load();
        // The old password is refused, and with the new one cached GetAllDetailsTask still
        // succeeds on the reloaded state.
        assertFalse(reloaded.getKeystoreAccessor().isCorrectPassword(PASSWORD.toCharArray()));
        reloaded.setPasswordCacheTask(NEW_PASSWORD.toCharArray());
        assertTrue(run(new GetAllDetailsTask(reloaded)));
    }

    @Test
    void changeProfileDetailsIsReadBack() throws Exception {
        String uan = uniqueName();
        PrivemexState state = newAccount(uan);
        state.setPasswordCacheTask(PASSWORD.toCharArray());
        // The date of birth goes in as a java.sql.Date, 1981-03-04, and is read back in dd/MM/yyyy
        // form: 4 March 1981 shows as "04/03/1981".
        assertTrue(run(new ChangeDetailsTask(state, uan, "janet@example.com", "Janet", "Smith", Date.valueOf("1981-03-04"))));
        GetAllDetailsTask read = new GetAllDetailsTask(state);
        assertTrue(run(read));
        assertEquals("Janet", read.getPersonalDetailsContainer().getName1());
        assertEquals("Smith", read.getPersonalDetailsContainer().getName2());
        assertEquals("04/03/1981", state.getDisplayDob(read.getPersonalDetailsContainer().getDob()));
    }

    @Test
    void accessingAnExistingAccountOnANewDeviceReplacesTheOldOne() throws Exception {
        String uan = uniqueName();
        PrivemexState old = newAccount(uan);
        old.setPasswordCacheTask(PASSWORD.toCharArray());
        // The recovery code is read from the old device with the password cached just above; it
        // goes to HaveAccountAlreadyTask with the username, the date of birth and the name
        // "Citizen".
        String code = TesterUtils.getRecoveryCode(old);
        // The second argument of newDevice is a JSON settings string: null here, while the SSL
        // test passes {"ignoreSecurity":"true"}.
        PrivemexState device = newDevice(baseUrl(server), null);
        // The screen object is built through onFx and handed to HaveAccountAlreadyTask as its last
        // argument.
        HaveAccountAlreadyPasswordReset screen = onFx(HaveAccountAlreadyPasswordReset::new);
        // "CreateAccount" with the username selects the new-device path, while the
        // forgotten-password test passes "EnterPassword" with an empty username; the date is given
        // in dd/MM/yyyy form.
        assertTrue(run(new HaveAccountAlreadyTask(device, "CreateAccount", "29/02/1980", uan, "Citizen", code, screen)));
        // behind a proxy that wants credentials the task fails for the proxy dialog, then the retry succeeds
        HttpServer proxy = proxyRefusing();
        device.setServerAddress(address(proxy));
        // The two nulls take the place of the cached password and the device data, which the
        // forgotten-password test passes from its own state.
        HaveAccountAlreadyPasswordResetTask behindProxy = new HaveAccountAlreadyPasswordResetTask(device, NEW_PASSWORD.toCharArray(), null, null);
        assertFalse(run(behindProxy));
        proxy.stop(0);
        // The flag is read after stop(0) because it stays set on the failed task object; the
        // exception message is then read on the FX thread through onFx.
        assertTrue(behindProxy.getProxyAuthRequired());
        assertTrue(onFx(() -> behindProxy.getException().getMessage()).startsWith("[message=proxy auth required"));
        device.setServerAddress(baseUrl(server));
        // The retry is a new task object against baseUrl(server) with the same new password, not a
        // second run of behindProxy.
        assertTrue(run(new HaveAccountAlreadyPasswordResetTask(device, NEW_PASSWORD.toCharArray(), null, null)));
        // After the reset, load() finds the device registered and the new device can read the
        // details, while the old device's GetAllDetailsTask fails, so the old registration no
        // longer works.
        assertTrue(new Load().isAlreadyRegistered(load()));
        assertTrue(run(new GetAllDetailsTask(device)));
        assertFalse(run(new GetAllDetailsTask(old)));
    }

    @Test
    void forgottenPasswordGivesANewPasswordAndCredential() throws Exception {
        PrivemexState state = newAccount(uniqueName());
        state.setPasswordCacheTask(PASSWORD.toCharArray());
        String code = TesterUtils.getRecoveryCode(state);
        HaveAccountAlreadyPasswordReset screen = onFx(HaveAccountAlreadyPasswordReset::new);
        // "EnterPassword" with an empty username resets the password of the device already
        // registered; the recovery code, the date and the name identify the account holder.
        assertTrue(run(new HaveAccountAlreadyTask(state, "EnterPassword", "29/02/1980", "", "Citizen", code, screen)));
        // Unlike the new-device case, this reset passes the current cached password and the device
        // data from the state.
        assertTrue(run(new HaveAccountAlreadyPasswordResetTask(state, NEW_PASSWORD.toCharArray(), state.getPasswordCacheTask(), state.getDeviceData())));
        PrivemexState reloaded = load();
        assertTrue(reloaded.getKeystoreAccessor().isCorrectPassword(NEW_PASSWORD.toCharArray()));
        assertFalse(reloaded.getKeystoreAccessor().isCorrectPassword(PASSWORD.toCharArray()));
        reloaded.setPasswordCacheTask(NEW_PASSWORD.toCharArray());
        // The recovery code read with the new password equals the one read before the reset, so a
        // password reset leaves it unchanged.
        assertEquals(code, TesterUtils.getRecoveryCode(reloaded));
    }

    @Test
    void versionCheckPassesAtTheMinimumAndAsksForTheUpdateBelowIt() throws Exception {
        PrivemexState state = newDevice(baseUrl(server), null);
        VersionCheckTask atMinimum = new VersionCheckTask(state);
        assertTrue(run(atMinimum));
        assertTrue(atMinimum.isMinVersion());
        // This second server is started with version 1.0.1, above this build's 1.0.0, so the check
        // against it reports the minimum as not met.
        FidsStandIn newer = FidsStandIn.start(0, "1.0.1", false, 120);
        try {
            state.setServerAddress(baseUrl(newer));
            VersionCheckTask below = new VersionCheckTask(state);
            // run still returns true below the minimum: the check itself succeeds, and
            // isMinVersion carries the answer.
            assertTrue(run(below));
            assertFalse(below.isMinVersion());
            // The update URL from the check goes into the software update alert, whose text offers
            // "Download now".
            new Alerts().setSoftwareUpdateAlert(state, below.getUpdateUrl());
            assertTrue(alertText(state).contains("Download now"));
        } finally {
            // The extra server is stopped in finally, so it does not outlive a failed assert.
            newer.stop();
        }
    }

    @Test
    void sslSettingsLetTheProgramUseAServerWithASelfSignedCertificate() throws Exception {
        FidsStandIn secure = FidsStandIn.start(0, "1.0.0", true, 120);
        try {
            // The settings JSON turns on ignoreSecurity, so the first version check passes despite
            // the certificate.
            PrivemexState state = newDevice("https://localhost:" + secure.getPort() + "/fids/api/v1/", "{\"ignoreSecurity\":\"true\"}");
            assertTrue(run(new VersionCheckTask(state)));
            // With the flag turned off the same request fails, and the alert reports it as no
            // internet connection rather than as a certificate error.
            state.setIgnoreSslScurity(false);
            assertFalse(run(new VersionCheckTask(state)));
            assertTrue(alertText(state).contains("No internet connection"));
        } finally {
            secure.stop();
        }
    }

    @Test
    void sessionExpiryStopsEditsWithTheSessionAlert() throws Exception {
        PrivemexState state = newAccount(uniqueName());
        state.setPasswordCacheTask(PASSWORD.toCharArray());
        // The password is cached and then removed, and the edit that follows fails with the
        // session alert instead of reaching the account.
        state.removePasswordCache();
        assertFalse(run(new AccountUpdateTask(state, uniqueName(), state.getAccountDeviceId(), state.getCredentialId(), state.getDeviceToken(), Integer.toString(state.getDeviceId()))));
        assertTrue(alertText(state).contains("Session expired"));
    }

    @Test
    void translateMessageKnowsTheAlertCodes() {
        // Known codes map to fixed English text; an unknown code gives a fallback that ends with
        // "code=" and the code, e.g. "99999".
        assertEquals("The password you provided is incorrect.", TranslateMessage.getFidsMessageFromCode("35014"));
        assertEquals("There is no text message, code=99999", TranslateMessage.getFidsMessageFromCode("99999"));
    }

    private Stage showHome(PrivemexState state) throws Exception {
        // The Stage is created, and callScreen is called, on the FX thread through onFx;
        // callScreen shows the home screen for state in that stage, with a new StartScreen passed
        // in.
        Stage stage = onFx(Stage::new);
        onFx(() -> {
            new RegisteredUserHome().callScreen(state, stage, new StartScreen());
            return null;
        });
        return stage;
    }

    /** types the password (and the typed reference code), then presses the button */
    private void answer(Stage stage, PrivemexState state, String refCode, String buttonText) throws Exception {
        // All steps run in one onFx call on the FX thread, and find takes the first match in
        // depth-first order, so on a screen with two password fields only the first gets filled.
        onFx(() -> {
            Parent root = stage.getScene().getRoot();
            find(root, PasswordField.class, f -> true).setText(PASSWORD);
            if (refCode != null) {
                // PasswordField is a subclass of TextField, so the code field has to be picked by
                // excluding password fields.
                find(root, TextField.class, f -> !(f instanceof PasswordField)).setText(refCode);
            }
            // Buttons match when their text contains buttonText, so "Accept" would also match a
            // longer label; the first match in tree order is the one fired.
            find(root, Button.class, b -> b.getText().contains(buttonText)).fire();
            return null;
        });
    }

    /** a button of the proxy dialog while it is showing (on the FX thread) */
    private static Button proxyDialogButton(String text) {
        // Gives the button from the first stage titled "Authentication required" in the window
        // list, or null when no such stage is open or it has no button with that text.
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && "Authentication required".equals(((Stage) window).getTitle())) {
                return find(window.getScene().getRoot(), Button.class, b -> b.getText().contains(text));
            }
        }
        return null;
    }

    /**
     * Depth-first search that tests a node before its children and returns the first match, or
     * null when nothing in the tree matches; match only sees nodes of the given type, already
     * cast.
     */
    private static <T> T find(Node node, Class<T> type, java.util.function.Predicate<T> match) {
        if (type.isInstance(node) && match.test(type.cast(node))) {
            return type.cast(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
