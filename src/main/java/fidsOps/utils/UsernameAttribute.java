/*
 * Allows 6 to 50 characters: letters, digits, dots, underscores, hyphens or at signs.
 */
package fidsOps.utils;

public class UsernameAttribute extends InputAttribute {

    public UsernameAttribute() {
        super("Username", "[A-Za-z0-9._@-]{6,50}",
                "Username must be 6 to 50 characters of letters, numbers and . _ - @");
    }
}
