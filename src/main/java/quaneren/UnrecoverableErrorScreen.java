/*
 * Builds an error scene from a title, an empty info text row and an alert pane prepared from the
 * state, over a border pane with a bottom box, all inside a scroll pane on a stack pane. Unlike
 * the other screens it has no base class and doesn't touch the stage. getScene only returns the
 * scene for the caller to install.
 */
package quaneren;

import privemex.PrivemexState;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class UnrecoverableErrorScreen {


    Scene getScene(final PrivemexState appState, Stage primaryStage, String title) {
        
        FormatManager formatter = new FormatManager();
        StackPane root = new StackPane();
        ScrollPane sp = new ScrollPane();
        GridPane grid = formatter.getTitleNoImage(title);
        
        // The title grid without an image starts content at row 1. The info text takes row 1 and
        // the alert pane row 2.
        int vertGridPosition = 1; 

        // The empty text gives doInitAlertPane a node in the grid to place the alert against, like
        // the home screen's placeholder.
        Text infoText = new Text("");
        formatter.setLightInfoTextFormat(infoText);
        grid.add(infoText, 0, vertGridPosition++);
        
        // alerts setup
        formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, 
                formatter.getWeightedInsets(5, 0, 20, 0));
       
        /*
        the Border pane stretches and keeps the grid cell on the left;
        margins handle the horizontal positioning.
         */
        BorderPane pb = new BorderPane();
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 25));
        pb.setLeft(grid);
        
        formatter.setBackgroundColor(pb);

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.BOTTOM_RIGHT);
        Button agreeBtn = new Button();
        agreeBtn.setText("    Continue    ");
       
        formatter.setYesButtonFormat(agreeBtn);
        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {


            }
        });
        
        // Spacing comes from the formatter's scaling of 15 rather than a fixed pixel value.
        hbox.setSpacing(formatter.getFormattedBoxSpacing(15));
        pb.setBottom(hbox);
        
        BorderPane.setMargin(hbox, formatter.getWeightedInsets(15, 15, 15, 15));
        
        sp.setContent(pb);
        sp.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);

        root.getChildren().add(sp);
        final Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
   
        return scene;
    }

}
