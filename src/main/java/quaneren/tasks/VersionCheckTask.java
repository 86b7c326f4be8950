/*
 * Background task that fetches version information from the server, parses it, and keeps the
 * update URL and whether the minimum version is met for callers to read after it finishes. If the
 * task fails, both keep their defaults of an empty string and false.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import fidsOps.containers.ResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import javafx.concurrent.Task;

import requests.DataRequests;

import utils.Alerts;
import utils.VersionCheckParser;

public class VersionCheckTask extends Task { 

boolean proxyAuthRequired = false;
PrivemexState appState;
boolean isMinVersion = false;
String updateUrl = "";

public VersionCheckTask(PrivemexState appState){
	this.appState = appState;
}

@Override
public Void call() throws InterruptedException, FailedToCompleteRequestException{
	LoggingUtilities.log(Level.INFO, this.getClass(), "VersionCheckTask call");
	Alerts alerts = new Alerts();
	
	try{
		DataRequests dr = new DataRequests();
		ResponseContainer resCon = dr.getVersionInfo(this.appState);
		VersionCheckParser parser = new VersionCheckParser(resCon.rawResponse);
		this.updateUrl = parser.getUpdateUrl();
		this.isMinVersion = parser.isMinVersionMet();
		LoggingUtilities.log(Level.INFO, this.getClass(), "version check done ");
		LoggingUtilities.log(Level.INFO, this.getClass(), "VersionCheckTask updateUrl: " + this.updateUrl);
		LoggingUtilities.log(Level.INFO, this.getClass(), "VersionCheckTask isMinVersion: " + this.isMinVersion);
	}catch(ProxyAuthenticationRequiredException ex){
		proxyAuthRequired = true;
		throw new FailedToCompleteRequestException("proxy auth required: " + ex);
	}catch(NotAvailableException ex){
		alerts.setConnectivityAlert(this.appState);
		throw new FailedToCompleteRequestException("failed to connect to server");
	}
	return null;

}

public String getUpdateUrl(){
	return this.updateUrl;
}

public boolean isMinVersion(){
	return this.isMinVersion;
}

public boolean getProxyAuthRequired(){
	return this.proxyAuthRequired;
}

}
