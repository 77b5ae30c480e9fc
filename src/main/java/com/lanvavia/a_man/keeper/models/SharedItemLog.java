/*
 * A plain bean that the database maps by its getters and setters. The empty constructor lets it be
 * built while reading. sharedWith holds one UserName per recipient and stays null when the stored
 * log has no such child.
 */
package com.lanvavia.a_man.keeper.models;

import java.util.ArrayList;

/**
 * The owner's record of who an item is shared with, kept at shares/<owner>/log/<superUuid>.
 */
public class SharedItemLog {
    private String itemId;
    private String owner;
    private ArrayList<UserName> sharedWith;

    public SharedItemLog() {

    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public ArrayList<UserName> getSharedWith() {
        return sharedWith;
    }

    public void setSharedWith(ArrayList<UserName> sharedWith) {
        this.sharedWith = sharedWith;
    }
}
