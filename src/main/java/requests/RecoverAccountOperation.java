/*
 * Recovers an existing account onto a new device by making FIDS calls in a fixed order: create the
 * device, update it, register the UAN, then, if the server reports a required level of assurance,
 * submit the names, date of birth and recovery code. Each failure raises an alert on the state and
 * throws. A normal return therefore means the recovery call succeeded with a response that carries
 * no retry count and whose reached and required levels of assurance are equal. The recovery call
 * reads its ids back from partial device data stored in the state during the UAN step.
 */
package requests;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;
import privemex.DeviceData;

import exceptions.NoMoreRetriesException;

import fidsOps.containers.CreateDeviceContainer;
import fidsOps.containers.RegisterAccountDeviceContainer;
import fidsOps.containers.ResponseContainer;
import fidsOps.containers.ResponseErrorContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.AccountRecoveryResponseParser;

import java.sql.Date;

import utils.Alerts;

/**
 * Recovers an existing account onto this device using a recovery code.
 * 
 */
public class RecoverAccountOperation {

    
    /**
     * name1 and name2 are passed on as given names and family name. NoMoreRetriesException is
     * thrown only when the server indicates no attempts remain.
     */
    public  void recoverAccount(PrivemexState appState, String uan, String name1, String name2, Date dobSqlDate, String rawDOB, String recoveryCode) throws FailedToCompleteRequestException, NotAvailableException, ProxyAuthenticationRequiredException, NoMoreRetriesException{

        Alerts alerts = new Alerts();
        CreateDeviceContainer createDeviceCon;
        ResponseContainer resCon;
        RegisterAccountDeviceContainer registerUANResponse;
        RegistrationRequests reg = new RegistrationRequests(appState);
        
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "registering the device");
            
        // createDevice generates a fresh device token. The id and token in the returned container
        // are used for every later call.
        createDeviceCon = reg.createDevice();
        if (!createDeviceCon.succeeded) {
            alerts.setServerReturnedAlert(appState, createDeviceCon.rawResponse);
            throw new FailedToCompleteRequestException("Failed to create device: " + createDeviceCon.rawResponse);
        }
        // Must follow creation because it needs the new device id and token.
        resCon = reg.updateDevice(createDeviceCon.deviceId, createDeviceCon.deviceToken);
        if (!resCon.succeeded) {
            alerts.setServerReturnedAlert(appState, resCon.rawResponse);
            throw new FailedToCompleteRequestException("failed to update device: " + resCon.rawResponse);
        }

        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "registering the UAN");
            
        registerUANResponse = reg.registerUAN(uan, createDeviceCon.deviceId, createDeviceCon.deviceToken);
        // Errors are parsed and stored before the success check, so the state holds them even when
        // registration fails.
        java.util.List<ResponseErrorContainer> responseErrorCon = ResponseErrorContainer.parseJson(registerUANResponse.rawResponse);
        appState.setResponseErrors(responseErrorCon);
        // Partial device data is stored whether or not registration succeeded. The recovery call
        // below takes its device id, account device id and token from it.
        DeviceData devData = new DeviceData(createDeviceCon.deviceToken, createDeviceCon.deviceId, registerUANResponse.accountDeviceId);
        appState.setPartialDeviceData(devData);

        if (!registerUANResponse.succeeded) {
            alerts.setServerReturnedAlert(appState, registerUANResponse.rawResponse);
            throw new FailedToCompleteRequestException("Failed to register username: \n" + registerUANResponse.rawResponse);
        }

        // A positive requirement is taken to mean the account exists. Zero or less leads to the
        // generic incorrect-details alert at the end.
        if (registerUANResponse.loaRequred > 0) {
                
            ResponseContainer regResponse = reg.registerNewDeviceToExistingAccountRecoveryCode(appState.getServerAddress(), 
                                                        appState.getPartialDeviceData().getDeviceId(),
                                                        appState.getPartialDeviceData().getAccountDeviceId(),
                                                        appState.getPartialDeviceData().getDeviceToken(),
                                                        name1, 
                                                        name2, 
                                                        dobSqlDate, 
                                                        recoveryCode);
            
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "recover account, register new device to existing account req complete");
                
            if (regResponse.succeeded) {

                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "recover account, register new device to existing account req success");
                // A successful call with an empty body is treated as an unexpected error.
                if(!regResponse.rawResponse.equals("")){
                    AccountRecoveryResponseParser parser = new AccountRecoveryResponseParser(regResponse.rawResponse);
                    try{
                        // The retry count's absence is detected by a NullPointerException from the
                        // parser. If a count is present, the attempt failed either way: 2 shows
                        // the incorrect-details alert with 2, while 0 or less means no retries
                        // remain.
                        int retryCount = parser.getRetryCount();
                        if (retryCount > 0) {
                            //retry count greater than 0; setAlert may report this count to the user
                            alerts.setIncorrectRecoveryDetailsAlert(appState, retryCount);
                            throw new FailedToCompleteRequestException("failed to recovery account, retry count is: " + retryCount);
                        } else {
                            //last try; setAlert reports no more retries
                            alerts.setRecoveryFailedAlert(appState);
                            // Neither exception thrown in this try is a NullPointerException, so
                            // both pass the catch below unchanged.
                            throw new NoMoreRetriesException("Out of attempts");
                        }
                    } catch(NullPointerException e){
                        //retry count not present, check if loa is met
                        try{
                            // With no retry count, success requires the two levels to match. For
                            // example, reached 1 and required 2 raises the LoA alert, while equal
                            // values fall through to a normal return.
                            int levelOfAssuranceReached = parser.getLevelOfAssuranceReached();
                            int levelOfAssuranceRequired = parser.getLevelOfAssuranceRequired();
                            if(levelOfAssuranceReached != levelOfAssuranceRequired){
                                alerts.setLoaAlert(appState);
                                throw new FailedToCompleteRequestException("required loa level has not been reached");
                            }
                        } catch (NullPointerException f){
                            //loa data should be present, if reached this point its a problem
                            alerts.setUnknownAlert(appState);
                            // Missing assurance fields are detected the same way, through a
                            // NullPointerException from the parser.
                            throw new FailedToCompleteRequestException("loa data not present in response");
                        }
                    }
                } else {
                    alerts.setUnknownAlert(appState);
                    throw new FailedToCompleteRequestException("empty response from server, not expected");
                }
            } else {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "recover account not successful");
                // A failed response containing both "Invalid attempt" and "31060 (422)" is treated
                // as out of attempts. Any other failure shows the server's raw response.
                if(!regResponse.rawResponse.equals("") && regResponse.rawResponse.contains("Invalid attempt") && regResponse.rawResponse.contains("31060 (422)")){
                    alerts.setRecoveryFailedAlert(appState);
                    throw new NoMoreRetriesException("Out of attempts");
                } else {
                    alerts.setServerReturnedAlert(appState, regResponse.rawResponse);
                    throw new FailedToCompleteRequestException("unknown error, no expected response");
                }
            }
        } else {
            // Reached when the UAN registration reports no required level of assurance.
            alerts.setGenericIncorrectRecoveryDetailsAlert(appState);
            throw new FailedToCompleteRequestException("account does not exist");
        }

    }
}
