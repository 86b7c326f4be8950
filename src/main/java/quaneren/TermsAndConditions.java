/*
 * Shows the terms-of-use screen: explanatory text, links to the terms and the privacy notice, and
 * an agree button that opens account creation. callScreen runs the login check and then installs
 * the scene from doScene. Rows go into a title grid placed at the left of a border pane whose
 * bottom holds the button. The border pane is wrapped in a scroll pane that fits the window. The
 * wait-state and personal-details overrides do nothing.
 */
package quaneren;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import container.PersonalDetailsContainer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class TermsAndConditions extends PrivemexScreen {

    @Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {

    }

    @Override
    public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
        
        appState.doLoginCheck(this.getClass());
        primaryStage.setScene(doScene(appState, primaryStage));
        primaryStage.show();

    }

    private Scene doScene(final PrivemexState appState, Stage primaryStage) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setting up TermsAndConditions screen");
        
      
        FormatManager formatter = new FormatManager();
        GridPane grid = formatter.getTitleWithImage("Terms of use");

        // Rows start at 2 and post-increment. The intro text takes row 2, the terms flow 3, the
        // privacy paragraph 4 and the closing text 5.
        int vertGridPosition = 2;

        Text infoText = new Text("Create an PriveMex account to securely log in to online services provided by the Australian Government.");
        formatter.setLightTextFormat(infoText);
        grid.add(infoText, 0, vertGridPosition++);
        GridPane.setMargin(infoText, formatter.getWeightedInsets(0, 0, 0, 0));

        HyperLinkCreator linkCreator = new HyperLinkCreator();

        Hyperlink termsAndConsLink = linkCreator.createWebHyperLink(appState, "terms of use.", "https://www.ato.gov.au/ausidtandc");
        FlowPane.setMargin(termsAndConsLink, formatter.getWeightedInsets(0, 0, -1, 0));
        Text termsAndConsText1 = new Text("By creating an PriveMex account you are agreeing to be bound by the");
        formatter.setLightTextFormat(termsAndConsText1);
        // The FlowPane keeps the sentence and its link side by side, wrapping the link onto a new
        // line when the width runs out.
        FlowPane flow = new FlowPane();
        flow.getChildren().addAll(termsAndConsText1, termsAndConsLink);
        grid.add(flow, 0, vertGridPosition++);

        GridPane.setMargin(flow, formatter.getWeightedInsets(10, 0, 10, 0));
        // A one-shot redirect: the first focus on the terms link moves to the grid, so the link is
        // not highlighted on entry. Later focus stays on the link.
        BooleanProperty firstTime = new SimpleBooleanProperty(true);
        termsAndConsLink.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue && firstTime.get()) {
                grid.requestFocus();
                firstTime.setValue(false);
            }
        });

        Hyperlink privacyNoticeLink = linkCreator.createWebHyperLink(appState, "privacy notice.", "https://www.ato.gov.au/ausidprivacy");
        Text infoText2 = new Text("You are also agreeing to how the Australian Government, collects, uses and discloses your ");
        formatter.setLightTextFormat(infoText2);
        Text privacyText = new Text("personal information, as set out in the");
        formatter.setLightTextFormat(privacyText);

        // TextFlow lays the two text runs and the link out as one wrapping paragraph. The
        // formatter gives it a minimum width so it doesn't shrink to nothing in the grid.
        TextFlow flower = new TextFlow();
        flower.getChildren().addAll(infoText2, privacyText, privacyNoticeLink);
        formatter.setPaneMinWidth(flower);
        grid.add(flower, 0, vertGridPosition++);
        GridPane.setMargin(flower, formatter.getWeightedInsets(0, 0, 10, 0));

        Text infoText3 = new Text("By proceeding, this means you have read and understood the terms of use.");
        formatter.setLightTextFormat(infoText3);
        grid.add(infoText3, 0, vertGridPosition++);
        GridPane.setMargin(infoText3, formatter.getWeightedInsets(0, 0, 10, 0));

        /*
        the Border pane stretches and keeps the grid cell on the left;
        margins handle the horizontal positioning.
        */
        final BorderPane pb = new BorderPane();
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
        pb.setLeft(grid);
        
        formatter.setBackgroundColor(pb);

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.BOTTOM_RIGHT);
        Button agreeBtn = new Button();
        agreeBtn.setText("    I agree    ");
        formatter.setYesButtonFormat(agreeBtn);

        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                // Each press builds a new account-creation screen and passes no previous screen.
                CreateAccount createAccount = new CreateAccount();
                createAccount.callScreen(appState, primaryStage, null);
            }
        });

        hbox.getChildren().add(agreeBtn);
        pb.setBottom(hbox);
        // The margin keeps the button off the window's bottom-right corner.
        BorderPane.setMargin(hbox, formatter.getWeightedInsets(15, 15, 15, 15));

        ScrollPane sp = new ScrollPane();
        sp.setContent(pb);

        sp.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);

        final Scene scene = new Scene(sp, formatter.getScreenWidth(), formatter.getScreenHeight());
        return scene;
    }

    @Override
    public void setWaitOn() {

    }

    @Override
    public void setWaitOff(PrivemexState appState) {
        
    }
}
