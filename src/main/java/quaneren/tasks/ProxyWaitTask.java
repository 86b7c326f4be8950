/*
 * Waits on a proxy authentication dialog, checking its complete and cancelled flags every 500 ms;
 * completion ends the task normally, while cancellation shows an alert and fails the task.
 */
package quaneren.tasks;

import privemex.PrivemexState;

import quaneren.ProxyAuthDialog;

import fidsOps.exceptions.FailedToCompleteRequestException;

import javafx.concurrent.Task;

import utils.Alerts;

public class ProxyWaitTask extends Task { 

private ProxyAuthDialog prox;
private PrivemexState appState;

public ProxyWaitTask(PrivemexState appState, ProxyAuthDialog prox){
	this.prox = prox;
	this.appState = appState;
}

@Override
public Void call() throws InterruptedException, FailedToCompleteRequestException{
	Alerts alerts = new Alerts();
	while(true){
		// complete is checked before cancelled, so if both are set the task succeeds.
		if(prox.complete){
			break;	
		}else if(prox.cancelled){
			alerts.setProxyAuthRequiredAlert(this.appState);
			throw new FailedToCompleteRequestException("failed to complete, server response was not success");
		}
		Thread.sleep(500);
	}
	
	return null;
}
	
}
