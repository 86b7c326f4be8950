/*
 * Looks up the text for a message code in the FidsCodeMessage resource bundle for the fixed en_AU
 * locale, and returns a placeholder naming the code when the bundle has no such key.
 */
package quaneren.international;

import java.util.Locale;
import java.util.ResourceBundle;

public class TranslateMessage {
    
        
    public static  String getFidsMessageFromCode(String code){
        String language = "en";
        String country = "au";
        String message;
        Locale currentLocale = new Locale(language, country);
        ResourceBundle messages = ResourceBundle.getBundle("FidsCodeMessage", currentLocale);
        // Checking the key first avoids the MissingResourceException that getString throws for an
        // absent key.
        if (!messages.containsKey(code)){
            message = "There is no text message, code="+code;
        }else{
            message = messages.getString(code);
        }
         return message;
    }

}
