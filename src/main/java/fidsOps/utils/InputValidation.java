package fidsOps.utils;

import java.sql.Date;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class InputValidation {

    /**
     * turns a date of birth typed as dd/mm/yyyy into yyyy-MM-dd; any other
     * input is returned as it is, and getDobDate refuses it
     */
    public String doDobFormat(String dob) {
        String[] parts = dob.trim().split("/");
        if (parts.length != 3) {
            return dob;
        }
        return parts[2] + "-" + parts[1] + "-" + parts[0];
    }

    /**
     * parses a yyyy-MM-dd date strictly: no impossible dates, nothing left over
     */
    public Date getDobDate(String formattedDob) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        java.util.Date date = df.parse(formattedDob, position);
        if (date == null || position.getIndex() != formattedDob.length()) {
            throw new ParseException("Unparseable date: " + formattedDob, position.getErrorIndex());
        }
        return new Date(date.getTime());
    }
}
