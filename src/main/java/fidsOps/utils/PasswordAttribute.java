package fidsOps.utils;

public class PasswordAttribute extends InputAttribute {

    public PasswordAttribute() {
        super("Password", "(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z]).{10,}",
                "Your password must be a minimum of 10 characters and contain an uppercase character, a lowercase character, and either a number or a special character");
    }
}
