/*
 * Background JavaFX task that fetches the signed-in user's personal details, using the cached
 * password for the keystore-backed request. On success it parses the raw response and turns the
 * birth date string into a java.sql.Date. It then keeps the result for the caller to read through
 * getPersonalDetailsContainer. Each failure sets an alert on the application state and throws
 * FailedToCompleteRequestException, and a proxy-authentication failure also sets a flag.
 */
package quaneren.tasks;

import au.gov.abr.akm.exceptions.ABRUnhandledException;
import au.gov.abr.akm.exceptions.CertificateChainException;
import au.gov.abr.akm.exceptions.EncodingException;
import au.gov.abr.akm.exceptions.IncorrectPasswordException;
import au.gov.abr.akm.exceptions.InvalidP7CException;
import au.gov.abr.akm.exceptions.NoSuchAliasException;
import au.gov.abr.akm.exceptions.RenewalNotCalledException;
import au.gov.abr.akm.exceptions.SignException;
import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import container.PersonalDetailsContainer;

import fidsOps.containers.ResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.AccountDetailsResponseParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.concurrent.Task;

import requests.DataRequests;

import utils.Alerts;

/**
 * Task for fetching the personal details
 */
public class GetAccountDetailsTask extends Task {

    /**
     * Set only in the outer proxy catch.
     */
    boolean proxyAuthRequired = false;
    private PrivemexState appState;
    /**
     * Assigned only in the success branch of call, after the date has parsed.
     */
    private PersonalDetailsContainer persDeetsCon = null;
    

    /**
     * Constructor for the class
     *
     * @param appState the application state
     */
    public GetAccountDetailsTask(PrivemexState appState) {
        // The state supplies the password cache task and is passed whole to the request.
        this.appState = appState;
    }

    /**
     * The inner try turns connectivity, keystore and date failures into alerts. The outer try
     * catches only proxy authentication.
     */
    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetAccountDetailsTask call method");
        Alerts alerts = new Alerts();
        try {
                DataRequests reqs = new DataRequests();
                try {
                    // The password comes from the cache task with no expiry check here.
                    ResponseContainer resp = reqs.getPersonalDetails(appState, appState.getPasswordCacheTask().getPasswordCache());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetAccountDetailsTask call complete");
                    if (!resp.succeeded) {
                        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetAccountDetailsTask call not success");
                        alerts.setServerReturnedAlert(appState, resp.rawResponse);
                        // Leaves persDeetsCon null, so a caller reading it after a failure gets
                        // nothing.
                        throw new FailedToCompleteRequestException("not successful in getting personal details");
                    } else {
                        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetAccountDetailsTask call success");

                        //  set a container
                        AccountDetailsResponseParser respParser = new AccountDetailsResponseParser(resp.rawResponse);

                        //  parse the date out.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        // The birth date must be in year-month-day form. Otherwise a
                        // ParseException goes to the date-parsing alert.
                        Date dobDate = df.parse(respParser.getBirthDate());
                        // Converts through epoch milliseconds so the date has the java.sql.Date
                        // type the container takes.
                        java.sql.Date dobSqlDate = new java.sql.Date(dobDate.getTime());

                        // Email, names, date and recovery code all come from the one parsed
                        // response.
                        persDeetsCon = new PersonalDetailsContainer(respParser.getEmail(), respParser.getGivenNames(), respParser.getFamilyName(), dobSqlDate, respParser.getRecoveryCode());
                    }

                } catch (NotAvailableException ex) {
                    alerts.setConnectivityAlert(appState);
                    // Unlike the keystore case, no cause is attached here.
                    throw new FailedToCompleteRequestException("no connection");
                } catch (NoSuchAliasException | IncorrectPasswordException | SignException | EncodingException | InvalidP7CException | CertificateChainException | ABRUnhandledException | RenewalNotCalledException ex) {
                    LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "keystore error: " + ex.toString(), ex);
                    alerts.setKeystoreAlert(appState, ex);
                    // The keystore exception is logged with its stack trace before the alert, but
                    // it is not attached to the thrown exception.
                    throw new FailedToCompleteRequestException("not successful in getting personal details");
                } catch (ParseException ex) {
                    alerts.setDateParsingAlert(appState);
                    // The parse failure is reported through its own alert rather than as a server
                    // error.
                    throw new FailedToCompleteRequestException("could not parse date");
                } 
                // Reached only after the details were stored, since every failure path above
                // throws.
                return null;

        } catch (ProxyAuthenticationRequiredException ex) {
            // Catches a proxy failure from the personal details request, since the inner try does
            // not catch it.
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        }
        
    }
    
    /**
     * Get the personal details container
     *
     * @return the parsed personal details, or null if not fetched yet
     */
    public PersonalDetailsContainer getPersonalDetailsContainer() {
        // Read after the task succeeds; a failed run leaves it null.
        return persDeetsCon;
    }
    
    /**
     * Lets the caller tell whether a failure needs proxy credentials.
     */
    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }

    
}
