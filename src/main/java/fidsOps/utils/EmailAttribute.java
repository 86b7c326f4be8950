/*
 * Requires an email with exactly one '@', no whitespace, and a dotted part after it.
 */
package fidsOps.utils;

public class EmailAttribute extends InputAttribute {

    public EmailAttribute() {
        super("Email", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+",
                "Enter a valid email address, for example name@example.com");
    }
}
