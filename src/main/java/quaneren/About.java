/*
 * Builds the about screen. A grid holds an info text, an alert slot and the version read from the
 * manifest. The grid sits in a scroll pane inside a stack pane, so a spinner can be laid over it.
 * The Back button turns the spinner on and passes the stage to RegisteredUserHome. setWaitOn and
 * setWaitOff add and remove that spinner and disable or enable the scroll pane; setWaitOff also
 * fills the alert slot when the shared state holds an alert.
 */
package quaneren;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import container.PersonalDetailsContainer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.ManifestInfo;

/**
 * The about screen: the program's name and version.
 */
public class About extends PrivemexScreen {

	/**
	 * The stack pane is the scene root, so the spinner box can be layered over the scroll pane.
	 */
	StackPane root = new StackPane();
	ScrollPane sp = new ScrollPane();
	ProgressIndicator pi = new ProgressIndicator();
	/**
	 * The spinner box is built once and added to or removed from root by the wait methods.
	 */
	VBox box = new VBox(pi);
	FormatManager formatter = new FormatManager();
	BorderPane infoElementPane;
	Text infoText = new Text("PriveMex lets you approve logins to online services from this device");

	@Override
	public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
		appState.doLoginCheck(getClass());
		primaryStage.setScene(doScene(appState, primaryStage));
		primaryStage.show();
	}

	private Scene doScene(PrivemexState appState, Stage primaryStage) {
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "setting up About screen");

		GridPane grid = formatter.getTitleNoImage("About PriveMex");
		// Content starts at row 1, and each add post-increments the row: info text at 1, alert
		// pane at 2, version at 3.
		int vertGridPosition = 1;

		formatter.setLightInfoTextFormat(infoText);
		grid.add(infoText, 0, vertGridPosition++);
		GridPane.setMargin(infoText, formatter.getWeightedInsets(10, 0, 25, 0));

		// The alert pane uses the same insets as the info text; setWaitOff passes those same
		// insets to setAlertPaneOn.
		infoElementPane = formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, formatter.getWeightedInsets(10, 0, 25, 0));

		ManifestInfo manifestInfo = new ManifestInfo();
		// If the manifest cannot be read, getVersionString returns an empty string and the text
		// reads just "Version ".
		Text versionText = new Text("Version " + manifestInfo.getVersionString());
		formatter.setLightInfoTextFormat(versionText);
		grid.add(versionText, 0, vertGridPosition++);

		BorderPane pb = new BorderPane();
		BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
		pb.setLeft(grid);
		formatter.setBackgroundColor(pb);

		Button cancelBtn = new Button();
		cancelBtn.setText("    Back    ");
		formatter.setNoButtonFormat(cancelBtn);
		// Inside the anonymous handler, this refers to the handler, so the screen is captured here
		// to pass on as the previous screen.
		PrivemexScreen thisScreen = this;
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The spinner goes on before the next screen is built, so the Back button can't be
				// pressed again meanwhile.
				setWaitOn();
				RegisteredUserHome existingUserHome = new RegisteredUserHome();
				existingUserHome.callScreen(appState, primaryStage, thisScreen);
			}
		});

		BorderPane buttonPane = new BorderPane();
		buttonPane.setLeft(cancelBtn);
		buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45));
		pb.setBottom(buttonPane);

		sp.setContent(pb);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		sp.setFitToHeight(true);
		sp.setFitToWidth(true);
		root.getChildren().add(sp);

		return new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
	}

	@Override
	public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
	}

	@Override
	public void setWaitOn() {
		// The box is centred over the disabled scroll pane while waiting.
		box.setAlignment(Pos.CENTER);
		sp.setDisable(true);
		root.getChildren().add(box);
	}

	@Override
	public void setWaitOff(PrivemexState appState) {
		root.getChildren().remove(box);
		sp.setDisable(false);
		// The alert pane is filled only when the shared state holds an alert.
		if (appState.getAlertElement() != null) {
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(10, 0, 25, 0));
		}
	}
}
