/*
 * Runs account recovery off the UI thread for the password-reset screen. It formats the entered
 * date of birth, settles which user account name to use, shows that name on the screen and passes
 * it with the recovery details to RecoverAccountOperation. The name comes from the constructor
 * when the previous screen was "CreateAccount"; otherwise it is fetched from the server through
 * DataRequests. Handled failures set an alert on the shared app state and are rethrown as
 * FailedToCompleteRequestException, so the task ends failed. The two flags exposed by getters
 * record the proxy-authentication and no-more-retries causes.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.HaveAccountAlreadyPasswordReset;

import exceptions.NoMoreRetriesException;

import fidsOps.containers.UserNameResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.InputValidation;

import java.text.ParseException;

import javafx.concurrent.Task;

import requests.DataRequests;
import requests.RecoverAccountOperation;

import utils.Alerts;

public class HaveAccountAlreadyTask extends Task {

    /**
     * Set just before the task fails on ProxyAuthenticationRequiredException; no alert is raised
     * for that case.
     */
    boolean proxyAuthRequired = false;
    private String previousScreenId;
    private String dobString;
    private HaveAccountAlreadyPasswordReset screen;
    private String uan;
    private PrivemexState appState;
    private String name2;
    private String recoveryCode;
    /**
     * Set only when NoMoreRetriesException ends the task.
     */
    private boolean returnToPreviousScreen = false;

    public HaveAccountAlreadyTask(PrivemexState as, String previousScreenId, String dobString, String uan, String name2, String recoveryCode, HaveAccountAlreadyPasswordReset screen) {
        this.previousScreenId = previousScreenId;
        this.dobString = dobString;
        this.screen = screen;
        this.uan = uan;
        this.appState = as;
        this.name2 = name2;
        this.recoveryCode = recoveryCode;

    }
    public boolean getReturnToPreviousScreen(){
        return returnToPreviousScreen;
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "HaveAccountAlreadyTask call");
        Alerts alerts = new Alerts();
        try {
            //api calls go here
            InputValidation validator = new InputValidation();

            // Formatted once and used twice per recovery call: once as a Date through getDobDate
            // and once as the formatted string. A ParseException raised here or in getDobDate is
            // reported with the date-parsing alert.
            String formattedDob = validator.doDobFormat(dobString);
            RecoverAccountOperation rco = new RecoverAccountOperation();
            // previousScreenId must be non-null, since equals is called on it and no catch here
            // handles a NullPointerException.
            if (previousScreenId.equals("CreateAccount")) {
                //we have an UAN
                screen.setUan(this.uan);
                rco.recoverAccount(appState, this.uan, "", this.name2, validator.getDobDate(formattedDob), formattedDob, this.recoveryCode);
            } else {
                DataRequests dataR = new DataRequests();
                UserNameResponseContainer resCon;
                //no UAN yet, fetch it from the server
                resCon = dataR.getUAN(appState);
                // A reply that arrived but was unsuccessful shows the server's raw response in the
                // alert before the task fails.
                if (!resCon.succeeded) {
                    alerts.setServerReturnedAlert(appState, resCon.rawResponse);
                    throw new FailedToCompleteRequestException("failed to get uan");
                }
                String uan1 = resCon.getUserName();
                // The fetched name is shown on the screen before recovery runs, so it is already
                // set even if recovery then fails.
                screen.setUan(uan1);
                rco.recoverAccount(appState, uan1, "", this.name2, validator.getDobDate(formattedDob), formattedDob, this.recoveryCode);
            }
        } catch (ProxyAuthenticationRequiredException ex) {
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        } catch (NotAvailableException ex) {
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("NotAvailableException thrown", ex);
        } catch (ParseException ex) {
            alerts.setDateParsingAlert(appState);
            throw new FailedToCompleteRequestException("couldn't parse the date", ex);
        } catch (NoMoreRetriesException ex){
            returnToPreviousScreen=true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        }
        return null;
    }

    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
