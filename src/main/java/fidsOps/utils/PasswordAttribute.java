/*
 * Needs ten or more characters, including a lowercase letter, an uppercase letter and a
 * non-letter.
 */
package fidsOps.utils;

public class PasswordAttribute extends InputAttribute {

    public PasswordAttribute() {
        super("Password", "(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z]).{10,}",
                "Password does not meet the requirements above");
    }
}
