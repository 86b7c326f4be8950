/*
 * Starts an account-details fetch on a new thread and sends the result to a screen.
 * doManageDetailsScreen opens a ManageDetails screen filled with the details, and
 * doSetPersonalDetails gives them to the caller's next screen. Both turn the current screen's wait
 * state on first. On failure, if the task reports that proxy authentication is required, they show
 * a proxy dialog and run ProxyWaitTask on its own thread. When that succeeds they call themselves
 * again from the start; when it fails they raise an alert and clear the wait state. Any other
 * failure just clears the wait state.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.PrivemexScreen;
import quaneren.ManageDetails;
import quaneren.ProxyAuthDialog;

import container.PersonalDetailsContainer;

import javafx.stage.Stage;

import utils.Alerts;

public class GetPersonalDetails {
    
   
    public void doManageDetailsScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen currentScreen ){
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doManageDetailsScreen");
        // Wait state goes on before the task starts. Each failure path below turns it off, except
        // the proxy retry, which calls this method again.
        currentScreen.setWaitOn();
       
        GetAccountDetailsTask task = new GetAccountDetailsTask(appState);
        
        task.setOnSucceeded((e)->{
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doManageDetailsScreen, failed");
            ManageDetails manageDetails = new ManageDetails();
            PersonalDetailsContainer persCon = task.getPersonalDetailsContainer();
            manageDetails.setPersonalDetails(persCon);
            // Only in test configuration is the fetched recovery code copied into appState, where
            // tests can read it.
            if(PrivemexState.testConfig){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doManageDetailsScreen, setting recov code");
                appState.recoveryCodeForTest = persCon.getRecoveryCode();
            }
            manageDetails.callScreen(appState, primaryStage, currentScreen);
        
        });
        
       
                
         task.setOnFailed((e)->{
              LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doManageDetailsScreen, failed");
                      // Reads the flag the task set before it failed. This decides between asking
                      // for proxy credentials and simply clearing the wait state.
                      if(task.getProxyAuthRequired()){
                        ProxyAuthDialog prox = new ProxyAuthDialog();
                        prox.doDialog();
                        Alerts alerts = new Alerts();
                        // ProxyWaitTask receives the dialog that was just shown and runs on a
                        // separate thread.
                        ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                        Thread thread1 = new Thread(wait);
                        thread1.start();
                        // On success the whole method runs again: it sets the wait state, builds a
                        // new task and fetches again. Nothing in this code limits how many times
                        // the prompt can repeat.
                        wait.setOnSucceeded((ee)-> {doManageDetailsScreen(appState, primaryStage, currentScreen);});
                        wait.setOnFailed((ee)->{alerts.setProxyAuthRequiredAlert(appState); currentScreen.setWaitOff(appState);});
                    }
                       
                     else{
                         // No alert is raised in this handler; it only clears the wait state.
                         currentScreen.setWaitOff(appState);
                     }
               
         });
        
        // Both handlers are registered before the thread starts.
        Thread thread = new Thread(task);
        thread.start();
    }
    
    /**
     * Same flow as doManageDetailsScreen, except the fetched details go to the supplied
     * nextScreen, which is then shown with currentScreen passed along.
     */
    public void doSetPersonalDetails(PrivemexState appState, Stage primaryStage, PrivemexScreen currentScreen, PrivemexScreen nextScreen){
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doSetPersonalDetails");
        currentScreen.setWaitOn();
        GetAccountDetailsTask task = new GetAccountDetailsTask(appState);
        
        task.setOnSucceeded((e)->{
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doSetPersonalDetails, success");
            nextScreen.setPersonalDetails(task.getPersonalDetailsContainer());
            nextScreen.callScreen(appState, primaryStage, currentScreen);
        });
        
        task.setOnFailed((e)->{
             LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "GetPersonalDetails - doSetPersonalDetails, failed");
                
                
                      if(task.getProxyAuthRequired()){
                        ProxyAuthDialog prox = new ProxyAuthDialog();
                        prox.doDialog();
                        Alerts alerts = new Alerts();
                        ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                        Thread thread1 = new Thread(wait);
                        thread1.start();
                        // Retries by calling this method again with the same screens once the
                        // proxy wait succeeds.
                        wait.setOnSucceeded((ee)-> {doSetPersonalDetails(appState, primaryStage, currentScreen, nextScreen);});
                        wait.setOnFailed((ee)->{alerts.setProxyAuthRequiredAlert(appState);currentScreen.setWaitOff(appState);});
                    }
                    else{
                        currentScreen.setWaitOff(appState);
                    }
               
         });
        
        Thread thread = new Thread(task);
        thread.start();
    }
}
