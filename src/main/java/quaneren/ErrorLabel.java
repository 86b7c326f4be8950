package quaneren;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

// consider refactoring usage to take option from button pressed with error object (text, formatter, node, format), rather than these other three things
public class ErrorLabel {
    ScrollPane passSp = new ScrollPane();
    Label errorLabel = new Label("");

    /**
     * The grid holds the scroll pane, not the label, so showing or hiding the message has to
     * switch both the pane and the label inside it.
     */
    public ErrorLabel() {
        // set the scroll pane content to be the label. and set it's scroll parameters. set it to not appear so long as we
        // don't need it.
        passSp.setContent(errorLabel);
        passSp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        passSp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        passSp.setFitToHeight(true);
        passSp.setFitToWidth(true);
        passSp.setStyle("-fx-background: white; -fx-border-color: #FFFFFF;");
        errorLabel.setVisible(false);
        passSp.setVisible(false);
        // Hiding alone would still reserve the row's height; unmanaged makes the grid lay the row
        // out as if the pane were absent.
        passSp.setManaged(false);
        errorLabel.setManaged(false);
    }

    /**
     * Call this before turnErrorLabelOn, or the pane has no place in a grid to appear in.
     */
    public void addErrorLabel(GridPane grid, int rowIndex) {
        grid.add(passSp, 0, rowIndex);  // the passSp is the 'controller' of show or don't display the scroll pane. and the show/don't option also controls the text interior to it.
    }

    public void turnErrorLabelOn(String text, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        errorLabel.setText(text);
        formatter.setBadInputStyle(errorLabel);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        passSp.setVisible(true);
        passSp.setManaged(true);
        // The spacing moves from the element above onto the pane, so the message sits where that
        // element's margin was; turnErrorLabelOff moves it back.
        GridPane.setMargin(proceeding_component, formatter.getWeightedInsets(0, 0, 0, 0));  // reset margin on preceding element
        GridPane.setMargin(passSp, component_insets); // space the error label below the preceding element
    }

    public void turnErrorLabelOff(FormatManager formatter, Node proceeding_component, Insets component_insets) {
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
        passSp.setVisible(false);
        passSp.setManaged(false);
        GridPane.setMargin(proceeding_component, component_insets); // give the spacing back to the preceding element
        GridPane.setMargin(passSp, formatter.getWeightedInsets(0, 0, 0, 0));  // reset margin on the error label
    }
}
