package com.lanvavia.a_man.keeper.models;

/**
 * A contact's email and display name, offered as a suggestion in the collaborate dialog.
 */
public class Emails {
    private String email;
    private String name;

    public Emails(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
