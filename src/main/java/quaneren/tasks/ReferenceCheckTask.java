/*
 * Background task that sends a reference code to the server and turns the answer into success or
 * failure. Every failure is raised as FailedToCompleteRequestException, so callers read
 * getProxyAuthRequired and getNoMoreRetries afterwards to tell a proxy problem or a retryable
 * wrong code from a final failure.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsOps.containers.ReferenceCodeCheckContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import javafx.concurrent.Task;

import utils.Alerts;

public class ReferenceCheckTask extends Task { 

boolean proxyAuthRequired = false;
private PrivemexState appState;
private String referenceCode;
private int accountDeviceId;
private int deviceId;
private char[] password;
private AuthReqContainer request;
private String deviceToken;
/**
 * Stays -1 until the server reports a wrong code and returns the remaining attempt count.
 */
private int refCodeAttemptsRemaining = -1;
private boolean noMoreRefCodeReties = false;


public ReferenceCheckTask(PrivemexState appState, AuthReqContainer request, int accountDeviceId, String referenceCode, int deviceId, String deviceToken, char[] password ){
	this.appState = appState;
	this.referenceCode = referenceCode;
	this.accountDeviceId = accountDeviceId;
	this.deviceId = deviceId;
	this.password = password;
	this.request = request;
	this.deviceToken = deviceToken;
}

@Override
public Void call() throws InterruptedException, FailedToCompleteRequestException, NotAvailableException{
	Alerts alerts = new Alerts();
	try{
		LoggingUtilities.log(Level.INFO, this.getClass(), "about to do reference code check");
		FidsServiceRequests reqs = new FidsServiceRequests(this.appState.getIgnoreSslScurity());
		ReferenceCodeCheckContainer responseContainer = reqs.checkReferenceCode(this.appState.getServerAddress(), Integer.toString(this.accountDeviceId), Integer.toString(request.devReqId), this.referenceCode, this.deviceId, this.deviceToken);
		// A failed request is treated as final: the retry flag is set and the raw server response
		// goes into both the alert and the exception message.
		if(responseContainer.succeeded == false){
			LoggingUtilities.log(Level.INFO, this.getClass(), "refCodeAttemptsRemaining no more retries");
			noMoreRefCodeReties = true;
			alerts.setServerReturnedAlert(this.appState, responseContainer.rawResponse);
			throw new FailedToCompleteRequestException("Server response was an error. Raw response: " + responseContainer.rawResponse);
		}else{
			//check the actual status of the request
			if(responseContainer.getIsCorrectRefCodeResponse()){
				// reference code accepted, nothing more to do
			}else{
				refCodeAttemptsRemaining = responseContainer.getRefCodeResponseReturned();
				LoggingUtilities.log(Level.INFO, this.getClass(), "reference code check complete, response was: " + refCodeAttemptsRemaining);
				// Example: a reply of 0 shows the final-failure alert and sets the no-more-retries
				// flag; a reply of 2 shows the retry alert with 2 and leaves the flag false. Both
				// branches throw, so a wrong code always fails the task.
				if(refCodeAttemptsRemaining <= 0){
					LoggingUtilities.log(Level.INFO, this.getClass(), "refCodeAttemptsRemaining is less than or equal to 0");
					alerts.setReferenceCodeFailedAlert(this.appState);
					noMoreRefCodeReties = true;
					throw new FailedToCompleteRequestException("reference code wrong, no more retries");
				}else if(refCodeAttemptsRemaining > 0){
					LoggingUtilities.log(Level.INFO, this.getClass(), "refCodeAttemptsRemaining is greater than 0");
					alerts.setReferenceCodeFailedRetryAlert(this.appState, refCodeAttemptsRemaining);
					throw new FailedToCompleteRequestException("reference code wrong, more retries");
				}
			}
		}
	}catch(ProxyAuthenticationRequiredException ex){
		// The flag is set before rethrowing, so the caller can tell a proxy problem apart after
		// the task fails.
		proxyAuthRequired = true;
		throw new FailedToCompleteRequestException("proxy auth required: " + ex);
	}
	// Reached only when the code was accepted; the task then succeeds with both flags false.
	return null;

}

public boolean getProxyAuthRequired(){
	return this.proxyAuthRequired;
}

public boolean getNoMoreRetries(){
	return this.noMoreRefCodeReties;
}

}
