/*
 * Builds the alert shown to the user for each outcome of the app's operations and stores it on the
 * shared app state. Every public method logs its call, assembles one AlertElement from an icon and
 * colour taken from the shared FormatManager plus a title, message and code string, and passes it
 * to appState.setAlertElement. Alerts that need a "Contact us" or download link build a javafx
 * Hyperlink through a new HyperLinkCreator, which is given appState, and wrap it in an
 * AlertElementWithLink between leading and trailing text. setServerReturnedAlert reads an error
 * response and falls back to setUnknownAlert whenever it cannot build an alert from it.
 */
package utils;

import alert.AlertElement;
import alert.AlertElementFromServer;
import alert.AlertElementSimple;
import alert.AlertElementWithLink;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import quaneren.FormatManager;
import quaneren.HyperLinkCreator;

import fidsOps.containers.ErrorContainer;

import javafx.scene.control.Hyperlink;

public class Alerts {

    /**
     * Shared by every method as the only source of icon images and colours; each alert picks the
     * matching pair for its severity, which is error, warning, success or info, so alerts of the
     * same severity look alike.
     */
    FormatManager fm = new FormatManager();

    /**
     * set alert from an error response returned by the server, falling back to
     * the unknown alert if the error can't be read
     *
     * @param appState
     * @param rawJson
     */
    public void setServerReturnedAlert(PrivemexState appState, String rawJson) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "checking for returned error in json for " + "setServerReturnedAlert");
        // Stays false unless one of the two branches below stores an alert, so any path that skips
        // them, including one that throws, ends in the unknown alert.
        boolean errorSetCorrectly = false;
        try {
            LoggingUtilities.log(Level.INFO, this.getClass(), "checking for expected error: " + rawJson);
            // isExpectedErrorStructure is evaluated here for the log and again for the test below,
            // so it runs twice per call.
            LoggingUtilities.log(Level.INFO, this.getClass(), "checking for expected error: " + ErrorContainer.isExpectedErrorStructure(rawJson));
            if (ErrorContainer.isExpectedErrorStructure(rawJson)) {
                // Only the first error in the response is shown and any further errors are
                // ignored; an exception thrown while extracting it is caught below and leads to
                // the unknown alert.
                ErrorContainer errorCon = ErrorContainer.getAllErrors(rawJson).getFirst();

                // Case-insensitive match: a description such as "Please Contact Us for help"
                // lowercases to contain "contact us", so the whole raw response goes to
                // AlertElementFromServer, which builds the alert itself. A null description throws
                // on toLowerCase and so ends in the unknown alert.
                if (errorCon.getDescription().toLowerCase().contains("contact us")) {
                    appState.setAlertElement(new AlertElementFromServer(appState, rawJson));
                    errorSetCorrectly = true;
                } else {
                    // Any other description is shown as plain error text, with the title,
                    // description and code copied from the first error.
                    appState.setAlertElement(
                            new AlertElementSimple(
                                    fm.getErrorIconImage(),
                                    fm.getErrorColor(),
                                    errorCon.getTitle(),
                                    errorCon.getDescription(),
                                    errorCon.getCode()));

                    errorSetCorrectly = true;
                }
            }

        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the method goes on to the flag check
            // below instead of passing the failure to the caller.
            LoggingUtilities.log(Level.ERROR, this.getClass(), "Exception checking error response: " + ex, ex);

        }

        // Reached when the response lacked the expected structure or when reading it or building
        // the alert failed; the raw response is logged at error level before the generic alert is
        // set.
        if (!errorSetCorrectly) {
            LoggingUtilities.log(Level.ERROR, this.getClass(), "Failed to set the error correctly, defaulting to unknown alert");
            LoggingUtilities.log(Level.ERROR, this.getClass(), rawJson);
            setUnknownAlert(appState);
        }
    }

    /**
     * Same shape as setDeclinedAlert: warning icon and colour, fixed text and an empty code
     * string. Nothing about the connection is checked here; the caller decides when to show it.
     */
    public void setConnectivityAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setConnectivityAlert called");
        AlertElement element = new AlertElementSimple(
                fm.getWarningIconImage(),
                fm.getWarningColor(),
                "No internet connection",
                "You are currently offline. Check your connection and try again.",
                "");
        appState.setAlertElement(element);

    }

    public void setDeclinedAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setDeclinedAlert called");
        AlertElement element = new AlertElementSimple(
                fm.getWarningIconImage(),
                fm.getWarningColor(),
                "Authentication declined",
                "You have declined an authentication request",
                "");
        appState.setAlertElement(element);

    }

    /**
     * The caller's message becomes the body unchanged under a fixed "Success" title; a null
     * message is passed through to AlertElementSimple as it is.
     */
    public void setSuccessAlert(PrivemexState appState, String message) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setSuccessAlert called");
        AlertElement element = new AlertElementSimple(
                fm.getSuccessIconImage(),
                fm.getSuccessColor(),
                "Success",
                message,
                "");
        appState.setAlertElement(element);

    }

    /**
     * Info styling marks the idle state, apart from the warning and error alerts.
     */
    public void setReadyAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setReadyAlert called");
        AlertElement element = new AlertElementSimple(
                fm.getInfoIconImage(),
                fm.getInfoColor(),
                "Ready",
                "You have no pending authentication requests",
                "");
        appState.setAlertElement(element);

    }

    /**
     * Fixed final-failure text with no attempt count; setReferenceCodeFailedRetryAlert covers the
     * case where attempts remain.
     */
    public void setReferenceCodeFailedAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setReferenceCodeFailedAlert called");
        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Failed",
                "The reference code entered was not correct, authentication attempt failed",
                "");
        appState.setAlertElement(testEle);
    }

    public void setReferenceCodeFailedRetryAlert(PrivemexState appState, int refCodeRetries) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setReferenceCodeFailedRetryAlert called");
        AlertElement testEle;

        // Only the noun changes with the count: 1 gives "1 attempt remaining", while 0, 2 or any
        // other value, negatives included, gives "attempts", so 3 gives "3 attempts remaining".
        // Both branches share the title and code string.
        if (refCodeRetries != 1) {
            testEle = new AlertElementSimple(
                    fm.getErrorIconImage(),
                    fm.getErrorColor(),
                    "Invalid reference code",
                    "You have entered an incorrect reference code. You have " + refCodeRetries
                    + " attempts remaining. Check your details and try agian.", "35015");
        } else {
            testEle = new AlertElementSimple(
                    fm.getErrorIconImage(),
                    fm.getErrorColor(),
                    "Invalid reference code",
                    "You have entered an incorrect reference code. You have " + refCodeRetries
                    + " attempt remaining. Check your details and try agian.", "35015");
        }

        appState.setAlertElement(testEle);
    }

    public void setIncorrectRecoveryDetailsAlert(PrivemexState appState, int refCodeAttemptsRemaining) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setIncorrectRecoveryDetailsAlert called");

        AlertElement testEle;
        // Same singular and plural split as the reference-code retry alert: exactly 1 reads
        // "attempt" and every other value reads "attempts"; the code string is the same in both
        // branches.
        if (refCodeAttemptsRemaining != 1) {
            testEle = new AlertElementSimple(
                    fm.getErrorIconImage(),
                    fm.getErrorColor(),
                    "Invalid attempt",
                    "The details you provided are invalid. You have " + refCodeAttemptsRemaining
                    + " attempts remaining. Check your details and try again.",
                    "35004");
        } else {
            testEle = new AlertElementSimple(
                    fm.getErrorIconImage(),
                    fm.getErrorColor(),
                    "Invalid attempt",
                    "The details you provided are invalid. You have " + refCodeAttemptsRemaining
                    + " attempt remaining. Check your details and try again.",
                    "35004");
        }

        appState.setAlertElement(testEle);
    }

    /**
     * Variant of setIncorrectRecoveryDetailsAlert for when no remaining-attempt count is shown; it
     * keeps the same title and code string.
     */
    public void setGenericIncorrectRecoveryDetailsAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setGenericIncorrectRecoveryDetailsAlert called");

        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Invalid attempt",
                "The details you provided are invalid. Check your details and try again.",
                "35004");

        appState.setAlertElement(testEle);
    }

    /**
     * The parenthesised part of the code string is not separate data; the whole text is passed as
     * one code string.
     */
    public void setRecoveryFailedAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setRecoveryFailedAlert called");
        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Invalid attempt",
                "The details you provided were invalid. You will need to contact us to receive a new recovery code.",
                "31060 (422)");
        appState.setAlertElement(testEle);
    }

    public void setKeystoreAlert(PrivemexState appState, Exception e) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setKeystoreAlert called");
        int errCode = 35000;
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        // The alert text is assembled as the leading text, the "Contact us" link, then " for
        // assistance.", so the leading string ends in a space to keep it apart from the link.
        Hyperlink link = linkCreator.createWebHyperLink(appState, "Contact us", "https://www.ato.gov.au/ausidaccess");
        AlertElement ele;

        if (errCode != 0) {
            // The numeric code is turned into the alert's code string with Integer.toString,
            // giving "35000".
            ele = new AlertElementWithLink(
                    fm.getErrorIconImage(),
                    fm.getErrorColor(),
                    "An error has occurred",
                    "An unexpected error has occurred while processing your request. ",
                    link,
                    " for assistance.",
                    Integer.toString(errCode));

        } else {
            ele = new AlertElementWithLink(
                    fm.getErrorIconImage(),
                    fm.getErrorColor(),
                    "An error has occurred",
                    "An unexpected error has occurred while processing your request. ",
                    link,
                    " for assistance.",
                    "");

        }

        appState.setAlertElement(ele);
    }

    public void setDateParsingAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setDateParsingAlert called");
        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Invalid date",
                "The date entered could not be parsed, please check your details",
                "");
        appState.setAlertElement(testEle);
    }

    public void setSoftwareUpdateAlert(PrivemexState appState, String url) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setSoftwareUpdateAlert called");
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        // The link targets the caller-supplied url under the label "Download now"; the trailing
        // text and code are empty, so the message ends with the link itself. Error icon and colour
        // are used for this notice.
        Hyperlink link = linkCreator.createWebHyperLink(appState, "Download now", url);
        AlertElement testEle = new AlertElementWithLink(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "New version available",
                "A new version of the PriveMex app is now available. Click download now and install the update ",
                link,
                "",
                "");
        appState.setAlertElement(testEle);
    }

    public void setIncorrectPasswordAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setIncorrectPasswordAlert called");
        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Invalid password",
                "The password you provided is incorrect. Check your details and try again.",
                "35014");
        appState.setAlertElement(testEle);
    }

    /**
     * Which password rule failed is not passed in, so the text cannot name it and stays generic.
     */
    public void setPasswordPolicyAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setPasswordPolicyAlert called");
        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Failed",
                "The password you entered does not meet requirements",
                "");
        appState.setAlertElement(testEle);
    }

    /**
     * Same text and link as setFailedToReadDataAlert and setUnknownAlert; only the code string
     * differs, so the code alone tells these failures apart.
     */
    public void setFailedToWriteDataAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setFailedToWriteDataAlert called");
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        Hyperlink link = linkCreator.createWebHyperLink(appState, "Contact us", "https://www.ato.gov.au/ausidaccess");
        AlertElement ele = new AlertElementWithLink(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "An error has occurred",
                "An unexpected error has occurred while processing your request. ",
                link,
                " for assistance.",
                "35021");

        appState.setAlertElement(ele);
    }

    /**
     * Differs from setFailedToWriteDataAlert only in its code string.
     */
    public void setFailedToReadDataAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setFailedToReadDataAlert called");
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        Hyperlink link = linkCreator.createWebHyperLink(appState, "Contact us", "https://www.ato.gov.au/ausidaccess");
        AlertElement ele = new AlertElementWithLink(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "An error has occurred",
                "An unexpected error has occurred while processing your request. ",
                link,
                " for assistance.",
                "35020");

        appState.setAlertElement(ele);
    }

    /**
     * Info styling, like the ready alert, rather than the error styling used for failures.
     */
    public void setLoaAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setLoaAlert called");
        AlertElement testEle = new AlertElementSimple(
                fm.getInfoIconImage(),
                fm.getInfoColor(),
                "Higher LOA required",
                "We require more proof of identity to continue",
                ""
        );
        appState.setAlertElement(testEle);
    }

    public void setTimeoutAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setTimeoutAlert called");
        // Builds the element inline and hands it straight to setAlertElement, with the same result
        // as the setters that use a local variable.
        appState.setAlertElement(
                new AlertElementSimple(fm.getErrorIconImage(),
                        fm.getErrorColor(),
                        "Invalid request",
                        "Your authentication request is no longer valid",
                        ""));

    }

    /**
     * Fallback used by setServerReturnedAlert whenever a server error cannot be turned into an
     * alert; a new link is created on each call.
     */
    public void setUnknownAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setUnknownAlert called");
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        Hyperlink link = linkCreator.createWebHyperLink(appState, "Contact us", "https://www.ato.gov.au/ausidaccess");
        AlertElement ele = new AlertElementWithLink(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "An error has occurred",
                "An unexpected error has occurred while processing your request. ",
                link,
                " for assistance.",
                "35000");

        appState.setAlertElement(ele);
    }

    public void setUserNameTakenAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setUserNameTakenAlert called");
        // The parenthesised part is kept inside the single code string passed to the alert.
        AlertElement ele = new AlertElementSimple(fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Invalid username",
                "The username you provided is already registered to an PriveMex account. Check your details and try again.",
                "35001 (422)");
        appState.setAlertElement(ele);
    }

    public void setUserNameDoesNotExsistAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setUserNameDoesNotExsistAlert called");
        // Unlike setUserNameTakenAlert, this passes an empty code string.
        AlertElement ele = new AlertElementSimple(fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Invalid username",
                "The user name you provided does not exist, check your details and try again",
                "");
        appState.setAlertElement(ele);

    }

    public void setSessionTimeoutAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setSessionTimeoutAlert called");
        // The 20-minute figure is fixed text in the message; nothing here measures the inactivity.
        AlertElement element = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Session expired",
                "For security reasons and protection of your personal data, your session expired after 20 minutes of inactivity.",
                "35008");

        appState.setAlertElement(element);
    }

    public void setProxyAuthRequiredAlert(PrivemexState appState) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setProxyAuthRequiredAlert called");
        // The method only sets the alert asking the user to reopen the app; it does not retry or
        // ask for credentials itself.
        AlertElement testEle = new AlertElementSimple(
                fm.getErrorIconImage(),
                fm.getErrorColor(),
                "Proxy authentication required",
                "Your proxy server requires a username and password. Reopen the app to authenticate.",
                ""
        );
        appState.setAlertElement(testEle);

    }
}
