/*
 * Requires the shape dd/mm/yyyy with digits only; the day and month ranges are not checked.
 */
package fidsOps.utils;

public class DateOfBirthAttribute extends InputAttribute {

    public DateOfBirthAttribute() {
        super("Date of birth", "\\d{2}/\\d{2}/\\d{4}",
                "Date of birth must be in the format dd/mm/yyyy");
    }
}
