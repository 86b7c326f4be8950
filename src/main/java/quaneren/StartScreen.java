/*
 * Shows a splash screen: the window icon image centred on a solid opaque colour, inside a scroll
 * pane sized to the formatter's screen dimensions. callScreen runs the shared login check, then
 * builds, installs and shows the scene. There is no wait overlay and no personal details to take,
 * so those overrides do nothing.
 */
package quaneren;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import container.PersonalDetailsContainer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class StartScreen extends PrivemexScreen {

    @Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {

    }

    @Override
    public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
        // The login check runs before the splash scene replaces the current one.
        appState.doLoginCheck(this.getClass());
        primaryStage.setScene(doScene());
        primaryStage.show();
    }

    private Scene doScene() {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setting up start screen");
  
        FormatManager formatter = new FormatManager();
        BorderPane pb = new BorderPane();
        ImageView imageView = new ImageView();
        
        // Width is 60% of the screen width and the height follows the image's aspect ratio; a 1000
        // px wide screen gives a 600 px wide image.
        imageView.setFitWidth(formatter.getScreenWidth()*0.6);
        imageView.setPreserveRatio(true);
        Image image = formatter.getWindowIconImage();    
        imageView.setImage(image);        
      

        pb.setCenter(imageView);
        Color c = Color.web("0x0063b1", 1);
        pb.setBackground(new Background(new BackgroundFill(c, CornerRadii.EMPTY, Insets.EMPTY)));

        ScrollPane sp = new ScrollPane();
        sp.setContent(pb);

        sp.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        // Fitting the content to the viewport lets the coloured background fill the whole window
        // instead of just the image's area.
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
