package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import java.util.LinkedList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import utils.Alerts;

/**
 * This class is used to manage the formatting of all the text used in the program.
 * There should be no formatting of text in any other class. If more formats are required
 * they should be added into this class and made a call to in the other classes.
 */

public class FormatManager {
    // SPECIFY HEIGHTS AND WIDTHS OF SCREENS/ DIALOGS
    private int screenWidth = 800;
    /**
     * These fields are plain getters' sources, with no setter here, so every dialog size is fixed
     * at these pixel values.
     */
    private int screenHeight = 656;
    private int dialogWidth = 400;
    private int dialogHeight = 200;
    private int loginDialogWidth = 650;
    private int loginDialogHeight = 350;
    private int successDialogWidth = 500;
    private int successDialogHeight = 350;

    // SPACING MODIFIERS FOR POSITIONING - CHANGING THESE ALLOW FOR A SIMPLE CHANGE IN SPACING ON THE SCREEN
    private final double spacingModifierHeight = 1.0; // changing this will result in a greater diff in height for spaces
    /**
     * Each spacing value passed through the helpers below is multiplied by its modifier; at 1.0
     * the numbers given at call sites are used as they are.
     */
    private final double spacingModifierWidth = 1.0; // changing this will result in a greater diff in width for spaces
    private final double textWeightModifier = 1.0;
    private final double hgapModifier = 1.0;
    private final double vgapModifier = 1.0;
    private final double boxSpacingModifier = 1.0;

    //todo: reshuffle the order of methods here.

    // set title without image
    GridPane getTitleNoImage(String title){
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_LEFT); //setting position of grid on the screen.
        grid.setHgap(getFormattedHgap(3)); //setting spaces between each column of  grid
        grid.setVgap(getFormattedVgap(3)); //setting space between each row of grid
        // With the modifiers at 1.0 this is 10 px above and 25 px on the left.
        grid.setPadding(getWeightedInsets(10, 0, 0, 25)); //TRBL
        setBackgroundColor(grid); //setting screen background to white.

        //Defining the title text
        Text infoTitleText = new Text(title); //setting the text to be the given title
        setTitleTextFormat(infoTitleText);
        grid.add(infoTitleText,0,0); //specifying where the title text should go on grid (first cell)
        // Same blue as getInfoColor; it is applied after setTitleTextFormat, so the fill set here
        // is the one shown.
        Color color = Color.web("0x0063b1", 1.0); //"beta" title color is same as manage details
        infoTitleText.setFill(color);
        GridPane.setMargin(infoTitleText, getWeightedInsets(0,0,5,0));

        return grid;
    }


    // todo: for now, this is a separate duplicate method for the purpose of the "beta" image. This can be
    // todo: generalised when/if we remove it.

    GridPane getTitleWithImage(String title) {
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_CENTER); //setting position of grid on the screen.
        grid.setHgap(getFormattedHgap(3)); //setting spaces between each column of  grid
        grid.setVgap(getFormattedVgap(3)); //setting space between each row of grid
        grid.setPadding(getWeightedInsets(20, 0, 0, 0)); //TRBL
        setBackgroundColor(grid); //setting screen background to white.

        ImageView imageView = new ImageView();
        // Half of the 800 px screen width gives a 400 px image, with the height following from the
        // image's own ratio.
        imageView.setFitWidth(getScreenWidth() * 0.5);
        imageView.setPreserveRatio(true);
        Image image = getBetaTitleImage();
        imageView.setImage(image);
        grid.add(imageView,0,0);

        //Defining the title text
        Text titleText = new Text(title);
        setTitleTextFormat(titleText);
        Color color = Color.web("0x0063b1", 1.0);
        titleText.setFill(color);
        // Row 1 puts the title under the image, which takes row 0.
        grid.add(titleText,0,1);
        GridPane.setMargin(titleText, getWeightedInsets(0,0,5,0));

        return grid;
    }

    public Color getInfoColor() {
        return Color.web("0x0063b1", 1.0);
    }

    public Color getErrorColor() {
        return Color.RED;
    }

    public Color getWarningColor() {
        return Color.ORANGE;
    }

    public Color getSuccessColor() {
        return Color.GREEN;
    }

    // todo: might be able to partially deprecate some of these format methods
    //set width for input fields.
    void setTextFieldWidth(TextField field){
        // Equal min and max fix the field at 400 px, half the screen width, whatever its content.
        field.setMinWidth(getScreenWidth() * 0.5);
        field.setMaxWidth(getScreenWidth() * 0.5);
        field.setMinHeight(30);
        field.setStyle("-fx-background-radius: 0;");
    }

    //setting pane width
    void setPaneMinWidth(Pane pane) {
        // This caps the width at 640 px (0.8 of 800); it sets no lower limit.
        pane.setMaxWidth(getScreenWidth() * 0.8);
    }


    //Specify Images
    Image getBannerImage(){
        // A name without a leading slash resolves against this class's package folder. Each getter
        // builds a new Image on every call.
        Image image = new Image(getClass().getResourceAsStream("resources/logo-ato.png"));
        return image;
    }
    Image getTitleIconImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/icon.png"));
        return image;
    }
    Image getWindowIconImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/newWindowIcon1.png"));
        return image;
    }
    Image getBetaTitleImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/betaHeader.png"));
        return image;
    }
    Image getTitleShieldImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/PriveMex_Coloured_Shield_with_transparent background_88px.png"));
        return image;
    }
    public Image getSuccessIconImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/successIcon.png"));
        return image;
    }
    public Image getInfoIconImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/infoIcon.png"));
        return image;
    }
    public Image getWarningIconImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/warningIcon.png"));
        return image;
    }
    public Image getErrorIconImage(){
        Image image = new Image(getClass().getResourceAsStream("resources/errorIcon.png"));
        return image;
    }

    //Specify white background for Panes
    void setBackgroundColor(Pane pane){
        pane.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY))); //setting white background
    }

    //Specify white background for Controls
    void setBackgroundColor(Control control){
        control.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY))); //setting white background
    }

    /**
     * Creates a separator (grey line) styled to fit the given stage.
     * @param primaryStage just takes in the primary stage to view the separator with.
     */
    Separator getFormattedSeparator(Stage primaryStage){
        Separator separator = new Separator();
        separator.setStyle("-fx-background-radius: 20; -fx-base: grey;"); //setting color of the separator
        // The width is 85% of the stage width at the moment of the call and does not follow later
        // resizes.
        separator.setMinWidth(primaryStage.getWidth()*.85);
        return separator;
    }

    /**
     * Methods for styling the Texts
     * @param textItem is the instance of Text that you want to be styled
     */
    void setTitleTextBoldFormat(Text textItem){
        textItem.setStyle("-fx-font-weight: bold; -fx-font-size: 30.0");
        textItem.setFill(Color.color(0.5, 0.5, 0.5));
    }
    void setTitleTextFormat(Text textItem){

        textItem.setStyle("-fx-font-weight: normal; -fx-font-size: 36.0");
        textItem.setFill(Color.color(0.4, 0.4, 0.4));
        Color color = Color.web("0x0063b1", 1.0);
        textItem.setFill(color);
    }
    void setBlackHeadingTextFormat(Text textItem){

        textItem.setStyle("-fx-font-weight: normal; -fx-font-size: 28.0");
    }
    void setBlackHeadingManageDetailsTextFormat(Text textItem) {
        textItem.setStyle("-fx-font-weight: normal; -fx-font-size: 20.0");
        Color color = Color.web("0x0063b1", 1.0);
        textItem.setFill(color);
    }
    void setSubTitleTextFormat(Text textItem){
        textItem.setStyle("-fx-font-weight: bold; -fx-font-size: 25.0");
    }

    /**
     * Items alternate starting with normal: the first, third, fifth are normal and the second,
     * fourth are bold. For example "Enter ", "name", " here" gives normal, bold, normal. An empty
     * list adds nothing to the flow.
     */
    void doPartialBoldFormat(TextFlow flow, LinkedList<String> stringList) {
    // evenly listed items will be formatted normally. oddly listed items will be formatted bold.
        LinkedList<Text> textList = new LinkedList<>();
    boolean odds = true;

        for (String s: stringList) {
            if (odds) {
                Text text = new Text(s);
                setNormalTextFormat(text);
                textList.add(text);
                odds = false;
            } else {
                Text text = new Text(s);
                setBoldNormalTextFormat(text);
                textList.add(text);
                odds = true;
            }
        }
        // The Text nodes are appended after any children the flow already has.
        flow.getChildren().addAll(textList);
    }

    void setBoldLargerInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-weight: bold; -fx-font-size: 17.0");
    }
    void setLargerInfoTextFormat(Text textItem){

        textItem.setStyle("-fx-font-size: 15.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }
    void setGiantInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 50.0");
    }
    void setSmallerInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 11.0");
        textItem.setFill(Color.color(0.4, 0.4, 0.4));
    }
    void setPasswordInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 11.0");
        textItem.setFill(Color.color(0.3,0.3,0.3));
    }
    void setSmallerInfoRedTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 11.0");
    }
    void setBoldNormalTextFormat(Text textItem){
        textItem.setStyle("-fx-font-weight: bold; -fx-font-size: 15.0");
    }

    //setting format for the bad input message
    void setBadInputStyle(Label labelItem){
        labelItem.setFont(Font.font(12));
        labelItem.setTextFill(Color.RED); //setting color for the error message
    }

    //setting format for the close button on the alert
    void setAlertCloseButtonFormat(Button button){

        button.setStyle(" -fx-background-color: rgba(0.0,0.0,0.0,0.05); -fx-font-size: 10.0");
        button.setTextFill(Color.RED);
    }

    //setting format for the Yes button on the alert
    void setYesButtonFormat(Button button){
        button.setMinHeight(35);
        button.setStyle("-fx-font-size: 14.0");
        Color c = Color.web("0x0063b1", 1.0);
        button.setBackground(new Background(new BackgroundFill(c, CornerRadii.EMPTY, Insets.EMPTY)));
        button.setTextFill(Color.WHITE);
    }

    //setting format for the No button on the alert
    void setNoButtonFormat(Button button){
        button.setStyle("-fx-base: #d3d3d3; -fx-border-color: #d3d3d3; -fx-background-color: rgba(0.0,0.0,0.0,0.1); -fx-font-size: 14.0");
        button.setMinHeight(35);
    }

    //setting format for the light info text
    void setLightInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 16.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }

    //setting format for the small light info text
    public void setSmallLightInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 14.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }

    //setting format for the light info text link
    public void setSmallLightInfoLinkFormat(Node node){
        node.setStyle("-fx-font-size: 12.0");
    }

    public void setSmallBoldLightInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-weight: bold; -fx-font-size: 12.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }

    //setting format for the light text
    void setLightTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 15.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }

    //setting format for info text
    public void setInfoTextFormat(Text textItem, Color color){
        textItem.setStyle("-fx-font-size: 14.0");
        textItem.setFill(color);
    }

    //setting format for larger light info text
    void setLargerLightInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 16.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }

    void setDarkInfoTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 14.0");
        textItem.setFill(Color.color(0.1, 0.1, 0.1));
    }
    void setNormalTextFormat(Text textItem){
        textItem.setStyle("-fx-font-size: 15.0");
        textItem.setFill(Color.color(0.3, 0.3, 0.3));
    }

    //setting normal link format
    void setLinkFormat(Hyperlink link) {
        link.setUnderline(false);
        link.setStyle("-fx-font-size: 15.0");
    }


    //setting formatting for the border box around giant text
    HBox getBorderBox(Text text){
        setGiantInfoTextFormat(text);
        HBox borderBox = new HBox();
        borderBox.setStyle("-fx-border-color: grey;");
        borderBox.getChildren().add(text);
        return borderBox;
    }

    //Adding StyleSheet
    void addStyleSheet(Scene scene){
        // Stylesheet paths are resolved from the classpath root, so the package folder is part of
        // this path, unlike the image names above.
        scene.getStylesheets().add("quaneren/resources/ButtonStyleSheet.css");
    }

    // ----------------------------------------------------------
    // ----------------SPACING MODIFIER FUNCTIONS----------------
    // ----------------------------------------------------------

    public Insets getWeightedInsets(double top, double right, double bottom, double left){
        // Top and bottom use the height modifier, left and right the width modifier. For example a
        // height modifier of 1.5 would turn a 10 px top into 15 px, leaving 25 px on the left
        // unchanged.
        double topFormatted = top * spacingModifierHeight;
        double rightFormatted = right * spacingModifierWidth;
        double bottomFormatted = bottom * spacingModifierHeight;
        double leftFormatted = left * spacingModifierWidth;

        return new Insets(topFormatted, rightFormatted, bottomFormatted, leftFormatted);

    }

    double getFormattedHgap(double hgap) {
        return hgap * hgapModifier; //setting spaces between each column of  grid
    }

    double getFormattedVgap(double vgap) {
        return vgap * vgapModifier; //setting space between each row of grid
    }

    double getFormattedBoxSpacing(double spacing) {
        return spacing * boxSpacingModifier; //setting the spacing between each component in the box
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    int getDialogWidth() {
        return dialogWidth;
    }

    int getDialogHeight() {
        return dialogHeight;
    }

    int getLoginDialogWidth() {
        return loginDialogWidth;
    }

    int getLoginDialogHeight() {
        return loginDialogHeight;
    }

    int getSuccessDialogWidth() {
        return successDialogWidth;
    }

    int getSuccessDialogHeight() {
        return successDialogHeight;
    }

    // -----------------------------------------------------------------
    // ----------------  ALERT FORMAT --------------------------------------
    // -----------------------------------------------------------------
// TODO: turn grid into borderpane

    // ----------------  PANE FORMAT --------------------------------------

    BorderPane doInitAlertPane(PrivemexState appState, GridPane grid, Node proceeding_component, int vertGridPosition, Insets prevElementInsets) {
        // The alert is read from the app state once here; setAlertPaneOn and setAlertPaneOff both
        // clear it, so each alert is shown on one screen only.
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "init the alert pane");
        BorderPane infoElementPane = new BorderPane();

        AlertElement alert = appState.getAlertElement();
        if (alert != null) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "alert not null");
            infoElementPane.setCenter(alert.getInfoElement());
            // setAlertPaneOn reads the alert from the app state again, so that state must still
            // hold it at this point.
            setAlertPaneOn(appState, infoElementPane, this, proceeding_component, prevElementInsets);
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "alert null");
            setAlertPaneOff(appState, infoElementPane, this, proceeding_component, prevElementInsets);
        }


        // place the alert pane on the grid
        grid.add(infoElementPane, 0, vertGridPosition++);  //add the alert pane at the given row
        // This is set after the on/off call and so replaces the margin it gave the pane: the pane
        // always gets 15 px above and below.
        GridPane.setMargin(infoElementPane, getWeightedInsets(15, 0, 15, 0)); // add a 15 px gap above and below

        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "returning pane");
        return infoElementPane;
    }

    /**
     * Unlike doInitAlertPane this always shows the pane and keeps the margin from
     * prevElementInsets, since no margin is set after setAlertPaneOn.
     */
    BorderPane doHomeScreenInitAlertPane(PrivemexState appState, GridPane grid, Node proceeding_component, int vertGridPosition, Insets prevElementInsets) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "home screen init for alert pane");
        BorderPane infoElementPane = new BorderPane();

        AlertElement alert = appState.getAlertElement();
        if (alert != null) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "alert not null");
            infoElementPane.setCenter(alert.getInfoElement());
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "alert null");
            // The alert is null, therefore this means that the software is ready for use. Therefore, we should set the info element to be the 'ready' component.
            Alerts alerts = new Alerts();
            // This relies on setReadyAlert storing an alert in the app state; the next line reads
            // it back and would fail on null.
            alerts.setReadyAlert(appState);
            infoElementPane.setCenter(appState.getAlertElement().getInfoElement());
        }
        // Runs for both branches, so the stored alert (given or ready) is shown and then cleared.
        setAlertPaneOn(appState, infoElementPane, this, proceeding_component, prevElementInsets);

        grid.add(infoElementPane, 0, vertGridPosition++);  //add the alert pane at the given row

        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "returning pane");
        return infoElementPane;
    }

    /**
     * Show the alert pane with the current alert and the given spacing.
     * @param appState the state of the running app.
     */
    void setAlertPaneOn(PrivemexState appState, BorderPane errorPane, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "setting alert pane on");
        AlertElement alert = appState.getAlertElement();
        errorPane.setCenter(alert.getInfoElement());
        errorPane.setVisible(true);
        errorPane.setManaged(true);
        // The gap moves from the element above onto the alert pane, so spacing stays in the same
        // place; setAlertPaneOff moves it back.
        GridPane.setMargin(proceeding_component, formatter.getWeightedInsets(0, 0, 0, 0));  // reset margin on preceding element
        GridPane.setMargin(errorPane, component_insets); // space the alert pane below the preceding element
        // Clearing it stops the same alert from being shown again when the next screen builds its
        // pane.
        appState.setAlertElement(null);
    }
    // if the alert has been dealt with, hide the thing.
    void setAlertPaneOff(PrivemexState appState, Pane errorPane, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "alert pane off");
        errorPane.setVisible(false);
        errorPane.setManaged(false);
        GridPane.setMargin(proceeding_component, component_insets); // give the spacing back to the preceding element
        GridPane.setMargin(errorPane, formatter.getWeightedInsets(0, 0, 0, 0));  // reset margin on the alert pane
        appState.setAlertElement(null);
    }

    // ----------------  LABEL FORMAT --------------------------------------

    /**
     * Adds the error label to the grid and sets it to not be visible or managed (not taking up space in the GUI).
     * @param grid the grid that the error message is sitting on
     * @param rowIndex the row of the grid that the error message is sitting on
     */
    void addErrorLabel(Label errorLabel, GridPane grid, int rowIndex) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "add error label");
        errorLabel.setVisible(false);
        grid.add(errorLabel, 0, rowIndex);
        errorLabel.setManaged(false);
    }
    /**
     * Overloads taking ErrorLabel hand the work to that object, which wraps its label in a scroll
     * pane.
     */
    void addErrorLabel(ErrorLabel errorLabel, GridPane grid, int rowIndex) {
        errorLabel.addErrorLabel(grid, rowIndex);
    }
    /**
     * Set error message on with the given message text and formatter.
     * @param text the text of the error message
     * @param formatter the format manager (this manager)
     * @param proceeding_component the node that the error message will appear just under
     * @param component_insets the spacing between the error message and the component above it.
     */
    void setErrorLabelOn(Label errorLabel, String text, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "set error label on");
        errorLabel.setText(text);
        formatter.setBadInputStyle(errorLabel);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        GridPane.setMargin(proceeding_component, formatter.getWeightedInsets(0, 0, 0, 0));  // reset margin on preceding element
        GridPane.setMargin(errorLabel, component_insets); // space the error label below the preceding element
    }
    void setErrorLabelOn(ErrorLabel errorLabel, String text, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        errorLabel.turnErrorLabelOn(text, formatter, proceeding_component, component_insets);
    }
    /**
     * Set error message off with the given message formatter and margin spacing
     * @param formatter the format manager (this manager)
     * @param proceeding_component the node that the error message will appear just under
     * @param component_insets the spacing between the error message and the component above it.
     */
    void setErrorLabelOff(Label errorLabel, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "set error label off");
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
        GridPane.setMargin(proceeding_component, component_insets); // give the spacing back to the preceding element
        GridPane.setMargin(errorLabel, formatter.getWeightedInsets(0, 0, 0, 0));  // reset margin on the error label
    }
    void setErrorLabelOff(ErrorLabel errorLabel, FormatManager formatter, Node proceeding_component, Insets component_insets) {
        errorLabel.turnErrorLabelOff(formatter, proceeding_component, component_insets);
    }
    /**
     * A summary has no element above it to take spacing from; it only gets a 15 px gap below,
     * removed again by setErrorSummaryOff.
     */
    void setErrorSummaryOn(Label errorLabel, String text, FormatManager formatter) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "error summary on");
        errorLabel.setText(text);
        formatter.setBadInputStyle(errorLabel);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        GridPane.setMargin(errorLabel, formatter.getWeightedInsets(0, 0, 15, 0));
    }

    void setErrorSummaryOff(Label errorLabel, FormatManager formatter) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "error summary off");
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
        GridPane.setMargin(errorLabel, formatter.getWeightedInsets(0, 0, 0, 0));
    }
}
