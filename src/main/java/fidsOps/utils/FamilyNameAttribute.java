/*
 * Accepts 1 to 40 characters: a leading letter, then letters, spaces, hyphens or apostrophes.
 */
package fidsOps.utils;

public class FamilyNameAttribute extends InputAttribute {

    public FamilyNameAttribute() {
        super("Family/Surname", "[A-Za-z][A-Za-z '-]{0,39}",
                "Family/Surname can contain only letters, spaces, hyphens and apostrophes, 40 at most");
    }
}
