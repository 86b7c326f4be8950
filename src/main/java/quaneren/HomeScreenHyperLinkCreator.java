/*
 * Builds a styled Hyperlink whose click calls nextScreen.callScreen with the given stage and
 * state, passing thisScreen as the previous screen.
 */
package quaneren;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

public class HomeScreenHyperLinkCreator {

	
	public HomeScreenHyperLinkCreator() {
		
	}

	/* Creates a formatted hyperlink that opens the next screen when clicked
	 */
	public Hyperlink createHyperLink(Stage primaryStage, PrivemexState appState, PrivemexScreen nextScreen, PrivemexScreen thisScreen, String text, RegisteredUserHome userHomeRef, Class sceneClass) {
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "creating hyperlink in home screen link creator");
		Hyperlink link = new Hyperlink(text);
		FormatManager formatter = new FormatManager();
		formatter.setLinkFormat(link);
		// The screen is only opened at click time, so nextScreen can still be configured after the
		// link exists.
		link.setOnAction(event -> nextScreen.callScreen(appState, primaryStage, thisScreen));
		
		return link;
	}
}
