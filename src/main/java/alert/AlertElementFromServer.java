/*
 * Builds an error alert pane from a server JSON error body. The constructor passes the JSON to the
 * inner ErrorDetails. ErrorDetails takes the first error's title, code and description, and splits
 * the description around one embedded link into lead text, link label and trailing text. The
 * constructor copies those results into fields, and getInfoElement lays them out on the shared
 * pane pb. The left side holds a coloured bar and error icon; the right side holds the title, a
 * flowing line of text, link and text, and an optional error-code line.
 */
package alert;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.FormatManager;
import quaneren.HyperLinkCreator;

import fidsOps.containers.ErrorContainer;

import java.util.LinkedList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class AlertElementFromServer extends AlertElement
{
    Button closeBtn = new Button();
    /**
     * One pane reused by every getInfoElement call; each call overwrites its left and center
     * regions and returns the same object.
     */
    BorderPane pb = new BorderPane();
    FormatManager formatter = new FormatManager();

    /**
     * Parses in its constructor; when the JSON lacks the expected error structure, title and code
     * stay null, text1 and text2 stay empty, and linkName and link keep their preset values.
     */
    private class ErrorDetails
    {
        private String rawJson;
        private String title;
        private String errorCode;
        private String text1 = "";
        private String text2 = "";
        private String linkName = "contact us";
        private String link = "https://www.ato.gov.au/ausidaccess";

        private ErrorDetails(String rawJson) throws Exception
        {
            this.rawJson = rawJson;
            parse();
        }

        /**
         * getFirst throws NoSuchElementException if the list from ErrorContainer is empty, and
         * that exception leaves both constructors so no alert is built.
         */
        private void parse() throws Exception
        {
            if(ErrorContainer.isExpectedErrorStructure(rawJson))
            {
                LinkedList<ErrorContainer> errList = ErrorContainer.getAllErrors(rawJson);
                //only interested in the first error item at this point
                ErrorContainer errorCon = errList.getFirst();
                title = errorCon.getTitle();
                errorCode = errorCon.getCode();
                String description = errorCon.getDescription();
                // Paragraph tags are removed first so that only the link's own tags remain to
                // split the text around.
                description = description.replace("<p>", "");
                description = description.replace("</p>", "");

                LinkedList<String> strings = new LinkedList<>();
                String item = "";
                char[] inputChars = description.toCharArray();
                boolean removing = false;
                int subCount = 0;

                // Text before each '<' is flushed as a piece, then characters are skipped until
                // the matching '>' brings subCount back to zero; e.g. "Please <a
                // href=x>contact</a> us" yields "Please ", "contact" and " us", and a description
                // starting with '<' yields an empty first piece.
                for (int i = 0; i < inputChars.length; i++)
                {
                    if (inputChars[i] == '<')
                    {
                        //with an open tag, add whatever is in item and start again for the tag length
                        strings.add(item);
                        item = "";
                        removing = true;
                        subCount++;
                    }

                    if (removing == false)
                    {
                        // The '<' itself is never kept because removing is set just before this
                        // check, and the closing '>' is dropped because removing is cleared only
                        // after it.
                        item += inputChars[i];
                    }

                    if (inputChars[i] == '>')
                    {
                        subCount--;
                        if(subCount == 0)
                        {
                            removing = false;
                        }
                    }
                }
                //add the last piece
                strings.add(item);

                //there should be three strings - s1,h,s2
                if(strings.size() == 3)
                {
                    // With exactly one link the middle piece replaces the default link label; any
                    // other count, such as a plain description (one piece) or two links (five
                    // pieces), takes the else branch, where text1 keeps its tags and
                    // getInfoElement strips them.
                    this.text1 = strings.get(0);
                    this.linkName = strings.get(1);
                    this.text2 = strings.get(2);
                }
                else
                {
                    //no single link to split around, show the description as it is
                    this.text1 = description;
                }
            }
        }

        private String getTitle()
        {
            return title;
        }
        private String getCode()
        {
            return errorCode;
        }
        private String getLinkName()
        {
            return this.linkName;
        }
        private String getLink()
        {
            return this.link;
        }
        private String getText1()
        {
            return this.text1;
        }
        private String getText2()
        {
            return this.text2;
        }
    }

    /**
     * Copies of the parsed values, set once by the constructor and read by getInfoElement.
     */
    String rawJson;
    PrivemexState appState;
    String title;
    String text1;
    String linkName;
    String linkStr;
    String text2;
    String errorNumberDetails;

    /**
     * Any exception from parsing propagates, so a caller gets either a fully populated alert or
     * none.
     */
    public AlertElementFromServer(PrivemexState appState, String rawJson) throws Exception
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Setting up an alert");
        this.appState = appState;
        this.rawJson = rawJson;
        ErrorDetails erDeets = new ErrorDetails(rawJson);
        this.title = erDeets.getTitle();
        this.text1 = erDeets.getText1();
        this.linkName = erDeets.getLinkName();
        this.linkStr = erDeets.getLink();
        this.text2 = erDeets.getText2();
        this.errorNumberDetails = erDeets.getCode();
    }

    public BorderPane getInfoElement()
    {
        // The label is the parsed link text or the default; the target is always the preset
        // address, since parse never changes link.
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        Hyperlink link = linkCreator.createWebHyperLink(appState, linkName, linkStr);

        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "getting the info element from an alert");
        FormatManager fm = new FormatManager();

        Rectangle r = new Rectangle();
        HBox hbox = new HBox();
        r.setX(0.0);
        r.setY(0.0);
        r.setWidth(5.0);
        // The bar is 60 high instead of 50 when an error-code line will be added below, so it
        // spans the taller content; null and empty codes both count as absent.
        if(errorNumberDetails == null || errorNumberDetails.equals(""))
        {
            r.setHeight(50.0);
        }
        else
        {
            r.setHeight(60.0);
        }
        r.setFill(fm.getErrorColor());
        hbox.getChildren().add(r);

        Label imgLabel = new Label("", new ImageView(fm.getErrorIconImage()));
        imgLabel.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imgLabel, formatter.getWeightedInsets(0.0, 0.0, 0.0, 5.0));
        hbox.getChildren().add(imgLabel);
        pb.setLeft(hbox);
        BorderPane.setMargin(hbox, formatter.getWeightedInsets(0.0, 5.0, 0.0, 0.0));

        VBox vbox = new VBox();

        BorderPane titleBorder = new BorderPane();
        Text titleText = new Text(title);
        formatter.setInfoTextFormat(titleText, fm.getErrorColor());
        titleBorder.setLeft(titleText);
        vbox.getChildren().add(titleBorder);
        BorderPane.setMargin(titleText, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));

        // Tags are stripped again because text1 still holds the raw description whenever parse did
        // not find exactly three pieces.
        Text infoText = new Text(removeHtmlFormatting(text1));
        formatter.setSmallLightInfoTextFormat(infoText);
        Text infoText2 = new Text(removeHtmlFormatting(text2));
        formatter.setSmallLightInfoTextFormat(infoText2);
        formatter.setSmallLightInfoLinkFormat(link);
        FlowPane f = new FlowPane();
        f.getChildren().addAll(infoText, link, infoText2);
        vbox.getChildren().add(f);

        if(errorNumberDetails != null && !errorNumberDetails.equals(""))
        {
            Text errorNumberDetailsText = new Text("Error code " + errorNumberDetails);
            formatter.setSmallBoldLightInfoTextFormat(errorNumberDetailsText);
            vbox.getChildren().add(errorNumberDetailsText);
            VBox.setMargin(errorNumberDetailsText, formatter.getWeightedInsets(5.0, 0.0, 0.0, 0.0));
        }

        pb.setCenter(vbox);
        // This margin only takes effect when pb is placed in a GridPane.
        GridPane.setMargin(pb, formatter.getWeightedInsets(10.0, 0.0, 0.0, 0.0));
        return pb;
    }

    public void setButtonAction(Node prevNode, Insets prevElementInsets)
    {
    }

    /**
     * Returns rawInput with every tag run removed, counting nested '<' so text resumes only after
     * the last matching '>'; e.g. "a<b>c" gives "ac", and an empty string gives an empty string.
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
