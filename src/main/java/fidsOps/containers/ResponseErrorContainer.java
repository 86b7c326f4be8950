package fidsOps.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a FIDS response, as kept in the application state.
 */
public class ResponseErrorContainer extends ErrorContainer {

    public ResponseErrorContainer(String code, String title, String description) {
        super(code, title, description);
    }

    /**
     * the errors of an error body; an empty list for any other body
     */
    public static List<ResponseErrorContainer> parseJson(String rawJson) {
        // A new list each time. Each error keeps its code, title and description but takes this
        // subtype.
        List<ResponseErrorContainer> errors = new ArrayList<>();
        for (ErrorContainer error : getAllErrors(rawJson)) {
            errors.add(new ResponseErrorContainer(error.getCode(), error.getTitle(), error.getDescription()));
        }
        return errors;
    }
}
