/*
 * Given names follow the same rule: a leading letter, then up to 39 letters, spaces, hyphens or
 * apostrophes.
 */
package fidsOps.utils;

public class GivenNamesAttribute extends InputAttribute {

    public GivenNamesAttribute() {
        super("Given name", "[A-Za-z][A-Za-z '-]{0,39}",
                "Given name can contain only letters, spaces, hyphens and apostrophes, 40 at most");
    }
}
