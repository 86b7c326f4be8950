/*
 * Contract shared by the screens: callScreen receives the screen it came from, setWaitOn and
 * setWaitOff toggle a busy state, and setPersonalDetails passes details in.
 */
package quaneren;

import privemex.PrivemexState;

import container.PersonalDetailsContainer;

import javafx.stage.Stage;

public abstract class PrivemexScreen {
	
	public abstract void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen); 
	
	public abstract void setPersonalDetails(PersonalDetailsContainer persDeetsCon);
	
	public abstract void setWaitOn();
	
	public abstract void setWaitOff(PrivemexState appState);

}
