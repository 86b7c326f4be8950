/*
 * Parses a FIDS error body into a list of code, title and description entries;
 * isExpectedErrorStructure only asks whether that list is non-empty.
 */
package fidsOps.containers;

import java.io.StringReader;
import java.util.LinkedList;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * One error of a FIDS error body: {"errors":[{"code","title","description"}]}.
 */
public class ErrorContainer {

    private final String code;
    private final String title;
    private final String description;

    public ErrorContainer(String code, String title, String description) {
        this.code = code;
        this.title = title;
        this.description = description;
    }

    /**
     * True only when the body parses and holds at least one error, so an empty errors array also
     * gives false.
     */
    public static boolean isExpectedErrorStructure(String rawJson) {
        return !getAllErrors(rawJson).isEmpty();
    }

    /**
     * the errors of an error body; none for any other body
     */
    public static LinkedList<ErrorContainer> getAllErrors(String rawJson) {
        LinkedList<ErrorContainer> errors = new LinkedList<>();
        try {
            // Several bodies throw a RuntimeException below: one that is not a JSON object, one
            // without an errors array, or one whose entry is not an object or lacks one of the
            // three strings.
            for (JsonValue value : Json.createReader(new StringReader(rawJson)).readObject().getJsonArray("errors")) {
                JsonObject error = (JsonObject) value;
                errors.add(new ErrorContainer(error.getString("code"), error.getString("title"), error.getString("description")));
            }
        } catch (RuntimeException e) {
            // Any failure discards the errors already gathered, so a partly valid body gives an
            // empty list rather than a partial one.
            errors.clear();
        }
        return errors;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
