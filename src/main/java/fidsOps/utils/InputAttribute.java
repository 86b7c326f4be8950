package fidsOps.utils;

import java.util.regex.Pattern;

/**
 * A form value that is required and must have a given form; after isValid,
 * getErrorMessage says what is wrong with it.
 */
public abstract class InputAttribute {

    private final String name;
    private final Pattern pattern;
    private final String formatMessage;
    private String errorMessage = "";

    protected InputAttribute(String name, String regex, String formatMessage) {
        this.name = name;
        this.pattern = Pattern.compile(regex);
        this.formatMessage = formatMessage;
    }

    public boolean isValid(String value) {
        if (value == null || value.trim().isEmpty()) {
            errorMessage = name + " is required";
        } else if (!pattern.matcher(value).matches()) {
            errorMessage = formatMessage;
        } else {
            errorMessage = "";
        }
        return errorMessage.isEmpty();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
