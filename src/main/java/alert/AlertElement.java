/*
 * Abstract base for alert panels: subclasses build the bordered info pane and provide a
 * button-action hook.
 */
package alert;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public abstract class AlertElement
{
    public abstract void setButtonAction(Node prevNode, Insets prevElementInsets);

    public abstract BorderPane getInfoElement();
}
