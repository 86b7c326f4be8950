/*
 * Opens a separate window that collects a proxy domain, username and password, and passes them to
 * ConnectionUtils.authenticationForProxy when OK is pressed. doDialog returns as soon as the
 * window is shown, so callers learn how it ended by reading the public complete and cancelled
 * flags. The OK handler, the Cancel handler and the window-close handler each set one of these
 * flags.
 */
package quaneren;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.ConnectionUtils;

/**
 * Handles proxy server details to be input when the proxy server requires
 * credentials.
 */
public class ProxyAuthDialog {

    /**
     * Set true only by the OK handler, after the credentials have been handed on. It stays false
     * while the window is open.
     */
    public boolean complete = false;
    /**
     * Set true by Cancel or by closing the window from its frame, and left false by OK. Neither
     * flag is ever reset, so each instance serves a single showing of the dialog.
     */
    public boolean cancelled = false;

    /**
     * This does not block: it ends with show() rather than showAndWait(), so both flags are still
     * false when the call returns.
     */
    public void doDialog() {
        //create the top level node
        Stage dialog = new Stage();
        dialog.setWidth(370);
        dialog.setHeight(250);
        FormatManager formatter = new FormatManager();
        dialog.setTitle("Authentication required");
        dialog.getIcons().add(formatter.getWindowIconImage());

        BorderPane pb = new BorderPane();

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_LEFT);
        grid.setHgap(formatter.getFormattedHgap(3.0));
        grid.setVgap(formatter.getFormattedVgap(3.0));
        grid.setPadding(formatter.getWeightedInsets(10, 10, 10, 10));
        formatter.setBackgroundColor(grid);

        // Each label and its field share one row, with the label in column 0 and the field in
        // column 1. The counter moves on after each pair, so domain sits in row 0, username in row
        // 1 and password in row 2.
        int vertGridPosition = 0;

        Text infoText = new Text("Your proxy server requires authentication");
        formatter.setLargerInfoTextFormat(infoText);
        pb.setTop(infoText);
        BorderPane.setMargin(infoText, formatter.getWeightedInsets(0, 0, 10, 10));
        pb.setPadding(formatter.getWeightedInsets(10, 10, 20, 20));
        formatter.setBackgroundColor(pb);

        Text domainText = new Text("Domain: ");
        formatter.setLargerInfoTextFormat(domainText);
        grid.add(domainText, 0, vertGridPosition);
        TextField domainField = new TextField();
        grid.add(domainField, 1, vertGridPosition);
        vertGridPosition++;

        Text userNameText = new Text("Username: ");
        formatter.setLargerInfoTextFormat(userNameText);
        grid.add(userNameText, 0, vertGridPosition);
        TextField userNameField = new TextField();
        grid.add(userNameField, 1, vertGridPosition);
        vertGridPosition++;

        Text passwordText = new Text("Password: ");
        formatter.setLargerInfoTextFormat(passwordText);
        grid.add(passwordText, 0, vertGridPosition);
        PasswordField confPasswordField = new PasswordField();
        grid.add(confPasswordField, 1, vertGridPosition);
        vertGridPosition++;

        //create okay (agree) button
        Button agreeBtn = new Button();
        agreeBtn.setText("    OK    ");
        formatter.setYesButtonFormat(agreeBtn);
        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ConnectionUtils connectionUtils = new ConnectionUtils();
                // The three fields are read when OK is clicked, not when the dialog opens. Empty
                // fields are passed on as empty strings.
                connectionUtils.authenticationForProxy(domainField.getText(), userNameField.getText(), confPasswordField.getText());
                complete = true;
                // Closing the stage from code does not fire the close-request handler, so
                // cancelled stays false on this path.
                dialog.close();
            }
        });

        //create cancel button
        Button cancelBtn = new Button();
        cancelBtn.setText("    Cancel    ");
        formatter.setNoButtonFormat(cancelBtn);
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cancelled = true;
                dialog.close();
            }
        });
        BorderPane buttonPane = new BorderPane();
        buttonPane.setLeft(cancelBtn);
        BorderPane.setMargin(cancelBtn, formatter.getWeightedInsets(0, 0, 0, 10));
        buttonPane.setRight(agreeBtn);
        BorderPane.setMargin(agreeBtn, formatter.getWeightedInsets(0, 10, 0, 0));
        formatter.setBackgroundColor(buttonPane);
        pb.setBottom(buttonPane);

        pb.setCenter(grid);

        Scene scene = new Scene(pb, formatter.getScreenWidth(), formatter.getScreenHeight());
        dialog.setScene(scene);
        // Handles closing from the window frame, which never reaches the Cancel button's handler.
        dialog.setOnCloseRequest(event -> {
            cancelled = true;
        });

        dialog.show();
    }

}
