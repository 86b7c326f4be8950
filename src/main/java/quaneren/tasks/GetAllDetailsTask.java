/*
 * Fetches the account's username and then its personal details from the service, on a background
 * thread, as a JavaFX task. call runs doTask and turns connectivity, keystore and date-parsing
 * failures into FailedToCompleteRequestException, after raising the matching alert on appState.
 * The results are kept in fields that callers read through the getters once the task ends. A proxy
 * authentication failure sets a flag so the caller's failure handler can decide whether to ask for
 * proxy credentials.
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

import fidsOps.FidsServiceRequests;
import fidsOps.containers.ResponseContainer;
import fidsOps.containers.UserNameResponseContainer;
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

public class GetAllDetailsTask extends Task{
    
    /**
     * Set only when a request throws ProxyAuthenticationRequiredException, and set before the task
     * fails, so a failure handler can read it.
     */
    boolean proxyAuthRequired = false;
    
    private PrivemexState appState;
    /**
     * Stays null unless both fetches succeed and the birth date parses.
     */
    private PersonalDetailsContainer persDeetsCon = null;
    /**
     * Empty until the username fetch succeeds. It can hold a value even when the later personal
     * details fetch fails.
     */
    private String uan = "";
    /**
     * Only the two-argument constructor sets this; otherwise it stays false.
     */
    private boolean requiresProxyAuth = false;
   
    public GetAllDetailsTask(PrivemexState appState, boolean requiresProxyAuth){
        this.appState = appState;
        this.requiresProxyAuth = requiresProxyAuth;
    }
    
     public GetAllDetailsTask(PrivemexState appState){
        this.appState = appState;
    }

    /**
     * Fetch the username and the personal details of the account
     * @throws NotAvailableException
     * @throws FailedToCompleteRequestException
     * @throws ParseException
     * @throws NoSuchAliasException
     * @throws IncorrectPasswordException
     * @throws SignException
     * @throws EncodingException
     * @throws InvalidP7CException
     * @throws CertificateChainException
     * @throws ABRUnhandledException
     * @throws RenewalNotCalledException
     * @throws InterruptedException 
     */
    private void doTask() throws NotAvailableException, FailedToCompleteRequestException, ParseException, NoSuchAliasException, IncorrectPasswordException, SignException, EncodingException, InvalidP7CException, CertificateChainException, ABRUnhandledException, RenewalNotCalledException, InterruptedException{
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetAllDetailsTask do task");
        Alerts alerts = new Alerts();
        boolean complete = false;
        // The body runs once in practice: success sets complete, and every failure throws out of
        // the loop.
        while(!complete){
            try{
                DataRequests reqs = new DataRequests();
               
                //we get the username here rather than creating a new uan task
                FidsServiceRequests fidsReqs = new FidsServiceRequests(appState.getIgnoreSslScurity());
                // The username request names the device by its account device id (passed as a
                // string), credential id, device id and device token, all read from appState.
                UserNameResponseContainer resCon  = fidsReqs.getUserName(appState.getServerAddress(), Integer.toString(appState.getAccountDeviceId()),appState.getCredentialId(),appState.getDeviceId(),appState.getDeviceToken());
                 LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get username fetch complete");
                // The alert shows the server's raw response. The exception thrown next is not
                // caught by call, so it becomes the task's failure unchanged.
                if(!resCon.succeeded){
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get username fetch failed");
                    alerts.setServerReturnedAlert(appState, resCon.rawResponse);
                    throw new FailedToCompleteRequestException("failed to get uan");
                }
                uan = resCon.getUserName();
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get username: " +uan);
                 // Uses the password held by appState's password cache task; the keystore
                 // exceptions in the throws clause can come from here.
                 ResponseContainer resp  = reqs.getPersonalDetails(appState, appState.getPasswordCacheTask().getPasswordCache());
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get pers details fetch complete");
            if(!resp.succeeded){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get pers details fetch failed");
                alerts.setServerReturnedAlert(appState, resp.rawResponse);
                throw new FailedToCompleteRequestException("not successful in getting personal details");
            }
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get pers details fetch success");
            AccountDetailsResponseParser respParser = new AccountDetailsResponseParser(resp.rawResponse);
            
            // The birth date must be in yyyy-MM-dd form, for example "1980-03-15", which parses to
            // midnight of that day in the default time zone. Text that does not match throws
            // ParseException, which call turns into a date-parsing alert. SimpleDateFormat is
            // lenient by default, so "1980-13-01" rolls over to 1981-01-01 instead of failing.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date dobDate = df.parse(respParser.getBirthDate());
            // Keeps the same millisecond value; only the type changes to the java.sql.Date that
            // the container takes.
            java.sql.Date dobSqlDate = new java.sql.Date(dobDate.getTime());
            persDeetsCon = new PersonalDetailsContainer(respParser.getEmail(), respParser.getGivenNames(), respParser.getFamilyName(), dobSqlDate, respParser.getRecoveryCode());
            complete =true;
            }
            catch(ProxyAuthenticationRequiredException ex){
                // The flag is set before rethrowing, so the failure handler sees it.
                proxyAuthRequired = true;
                throw new FailedToCompleteRequestException("proxy auth required: " +ex);
            }
        }     
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException, ProxyAuthenticationRequiredException{
        Alerts alerts = new Alerts();
        
        // Each catch raises its own alert and then wraps the cause into
        // FailedToCompleteRequestException. InterruptedException and
        // FailedToCompleteRequestException from doTask pass through untouched.
        try{
            doTask();
        }
        catch(NotAvailableException ex){
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("no connection");
        }
        catch( NoSuchAliasException|IncorrectPasswordException|SignException|EncodingException|InvalidP7CException|CertificateChainException|ABRUnhandledException|RenewalNotCalledException ex){
            alerts.setKeystoreAlert(appState, ex);
            throw new FailedToCompleteRequestException("not successful in getting personal details");
        }
        catch(ParseException ex){
            alerts.setDateParsingAlert(appState);
            throw new FailedToCompleteRequestException("could not parse date");
        }
        
       // The result type is Void; callers read the outcome through the getters below.
       return null;
    }
    
    public boolean getProxyAuthRequired(){
        return proxyAuthRequired;
    }
    
    public PersonalDetailsContainer getPersonalDetailsContainer(){
        return persDeetsCon;
    }
    
    public String getUan(){
        return uan;
    }
    
}
