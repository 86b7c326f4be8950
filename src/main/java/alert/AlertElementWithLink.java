/*
 * Builds an alert pane like the simple variant, with a caller-built hyperlink between two text
 * fragments. The constructor only stores the values. getInfoElement draws the optional coloured
 * bar and icon and the title in the alert colour. Below these it places a FlowPane holding text1,
 * the link and text2 so they wrap together, plus an error-code line when a code is given. The same
 * pane and Hyperlink are reused on every call.
 */
package alert;

import au.gov.abr.akm.utilities.LoggingUtilities;

import quaneren.FormatManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class AlertElementWithLink extends AlertElement
{
    Image icon;
    Color color;
    String title;
    String text1;
    /**
     * Added directly into the flow pane; a JavaFX node has a single parent, so adding it here
     * takes it out of any other container the caller put it in.
     */
    Hyperlink link;
    String text2;
    String errorNumberDetails;
    Button closeBtn = new Button();
    /**
     * Returned by every getInfoElement call, with its regions replaced each time.
     */
    BorderPane pb = new BorderPane();
    FormatManager formatter = new FormatManager();

    public AlertElementWithLink(Image icon, Color color, String title, String text1, Hyperlink link, String text2, String errorNumberDetails)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Setting up an alert");
        this.icon = icon;
        this.color = color;
        this.title = title;
        this.text1 = text1;
        this.link = link;
        this.text2 = text2;
        this.errorNumberDetails = errorNumberDetails;
    }

    public BorderPane getInfoElement()
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "getting the info element from an alert");
        Rectangle r = new Rectangle();

        //icon, usually an error or warning triangle
        if(icon != null)
        {
            // With no icon, neither bar nor icon is added and the rectangle goes unused.
            HBox hbox = new HBox();
            r.setX(0.0);
            r.setY(0.0);
            r.setWidth(5.0);
            // The bar is 60 high when an error-code row follows, 50 otherwise.
            if(errorNumberDetails == null || errorNumberDetails.equals(""))
            {
                r.setHeight(50.0);
            }
            else
            {
                r.setHeight(60.0);
            }
            r.setFill(color);
            hbox.getChildren().add(r);

            Label imgLabel = new Label("", new ImageView(icon));
            imgLabel.setAlignment(Pos.CENTER_LEFT);
            HBox.setMargin(imgLabel, formatter.getWeightedInsets(0.0, 0.0, 0.0, 5.0));
            hbox.getChildren().add(imgLabel);
            pb.setLeft(hbox);
            BorderPane.setMargin(hbox, formatter.getWeightedInsets(0.0, 5.0, 0.0, 0.0));
        }

        //title
        VBox vbox = new VBox();
        BorderPane titleBorder = new BorderPane();
        Text titleText = new Text(title);
        formatter.setInfoTextFormat(titleText, color);
        titleBorder.setLeft(titleText);
        vbox.getChildren().add(titleBorder);
        BorderPane.setMargin(titleText, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));

        //text and formatting
        Text infoText = new Text(removeHtmlFormatting(text1));
        // Both fragments are stripped of tags, and the link gets the small link style so it blends
        // with the surrounding text.
        formatter.setSmallLightInfoTextFormat(infoText);
        Text infoText2 = new Text(removeHtmlFormatting(text2));
        formatter.setSmallLightInfoTextFormat(infoText2);
        formatter.setSmallLightInfoLinkFormat(link);
        // The FlowPane keeps the three pieces on one line and wraps them at the pane edge instead
        // of using a fixed wrapping width.
        FlowPane f = new FlowPane();
        f.getChildren().addAll(infoText, link, infoText2);
        vbox.getChildren().add(f);

        //error details to be sure
        if(errorNumberDetails != null && !errorNumberDetails.equals(""))
        {
            // Added only for a non-null, non-empty code, matching the bar height choice above.
            Text errorNumberDetailsText = new Text("Error code " + errorNumberDetails);
            formatter.setSmallBoldLightInfoTextFormat(errorNumberDetailsText);
            vbox.getChildren().add(errorNumberDetailsText);
            VBox.setMargin(errorNumberDetailsText, formatter.getWeightedInsets(5.0, 0.0, 0.0, 0.0));
        }

        pb.setCenter(vbox);
        // This margin only takes effect when the pane is a GridPane child.
        GridPane.setMargin(pb, formatter.getWeightedInsets(10.0, 0.0, 0.0, 0.0));
        return pb;
    }

    public void setButtonAction(Node prevNode, Insets prevElementInsets)
    {
    }

    /**
     * Removes each tag run, e.g. "See <i>details</i>" becomes "See details"; text1 and text2 must
     * be non-null because toCharArray is called on the input.
     */
    private String removeHtmlFormatting(String rawInput)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Stripping the html form the message in an alert");
        String formatted = "";
        char[] inputChars = rawInput.toCharArray();
        boolean removing = false;
        int subCount = 0;

        for(int i = 0; i < inputChars.length; i++)
        {
            if(inputChars[i] == '<')
            {
                removing = true;
                subCount++;
            }

            if(removing == false)
            {
                formatted += inputChars[i];
            }

            if(inputChars[i] == '>')
            {
                subCount--;
                if(subCount == 0)
                {
                    removing = false;
                }
            }
        }
        return formatted;
    }
}
