/*
 * Background JavaFX task that registers this installation with the service in three steps: create
 * a device, update that device, then register the requested UAN against it. Each step must succeed
 * before the next one runs. Parsed response errors from the UAN step are stored in the application
 * state. Device data is saved there only after the UAN is accepted. Failures set an alert and
 * throw FailedToCompleteRequestException, and a proxy-authentication failure also sets a flag.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;
import privemex.DeviceData;

import fidsOps.containers.CreateDeviceContainer;
import fidsOps.containers.RegisterAccountDeviceContainer;
import fidsOps.containers.ResponseContainer;
import fidsOps.containers.ResponseErrorContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import javafx.concurrent.Task;

import requests.RegistrationRequests;

import utils.Alerts;

/**
 * Task for registration
 */
public class CreateAccountTask extends Task {
    
    /**
     * True only after a proxy-authentication failure in any of the three requests.
     */
    boolean proxyAuthRequired = false;
    PrivemexState appState;
    String uan;
    
    
    public CreateAccountTask(PrivemexState appState, String uan){
        this.appState = appState;
        this.uan = uan;
       
    }

    /**
     * If a later step fails, the device created earlier is left as it is; nothing here undoes it.
     */
    @Override
    public Void call() throws FailedToCompleteRequestException, InterruptedException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "doing registration task");
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "setting personal details in appstate");
        Alerts alerts= new Alerts();
        try{
            //  do the device registration stuff
            RegistrationRequests reg = new RegistrationRequests(appState);
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "registering the device");
            // The id and token from this response identify the device in both later calls.
            CreateDeviceContainer createDeviceCon = reg.createDevice();
            
            if (!createDeviceCon.succeeded) {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "not successful creating device");
                alerts.setServerReturnedAlert(appState, createDeviceCon.rawResponse);
                throw new FailedToCompleteRequestException("Failed to create device: " + createDeviceCon.rawResponse);
            }
            
            // Runs only after creation succeeded, so the device id and token used here are set.
            ResponseContainer resCon = reg.updateDevice(createDeviceCon.deviceId, createDeviceCon.deviceToken);
            
            if (!resCon.succeeded){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "not success registering update device");
                alerts.setServerReturnedAlert(appState, resCon.rawResponse);
                throw new FailedToCompleteRequestException("failed to update device: " + resCon.rawResponse );
            }

            // register the uan          
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "registering the UAN ");
            // Returns the account device id needed for DeviceData along with the LOA figure
            // checked below.
            RegisterAccountDeviceContainer registerUANResponse = reg.registerUAN(uan, createDeviceCon.deviceId, createDeviceCon.deviceToken);

            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), registerUANResponse.rawResponse);
            // Errors are parsed and stored before the success check, so appState gets them even
            // when registration fails.
            appState.setResponseErrors(ResponseErrorContainer.parseJson(registerUANResponse.rawResponse));
            
            if (!registerUANResponse.succeeded) {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "not success registering the uan");
                alerts.setServerReturnedAlert(appState, registerUANResponse.rawResponse);
                throw new FailedToCompleteRequestException("Failed to register username: \n"+ registerUANResponse.rawResponse);
            }else{
                //  check the errors that were returned to see it the UAN that was requested was valid
                if (registerUANResponse.loaRequred > 0){
                    // A successful response with loaRequred above zero counts as a rejected
                    // username. For example, 1 raises the username-taken alert, while 0 goes on to
                    // store the device.
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "loa greater than 0");
                    alerts.setUserNameTakenAlert(appState);
                    throw new FailedToCompleteRequestException("Failed to register username: \n"+ registerUANResponse.rawResponse);
                }
                //  set the device info in the app state...
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "setting device data");
                // Pairs the created device's token and id with the account device id from
                // registration. Later tasks read these back from appState.
                DeviceData devData = new DeviceData(createDeviceCon.deviceToken, createDeviceCon.deviceId, registerUANResponse.accountDeviceId);
                appState.setDeviceData(devData);
                return null;
               }
        }catch (ProxyAuthenticationRequiredException ex) {
            // Set before throwing so the caller can check getProxyAuthRequired once the task has
            // failed.
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
         } catch (NotAvailableException e) {
            // Connectivity failures in any of the three requests end up here with the cause
            // attached.
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("NotAvailableException thrown" ,e);     
        }
    } 
    
    /**
     * False unless call failed on proxy authentication.
     */
    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
