package com.lanvavia.a_man.keeper.models;

/**
 * A user an item is shared with, as listed in a SharedItemLog.
 */
public class UserName {
    private String name;
    private String email;

    public UserName() {

    }

    public UserName(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
