package com.lanvavia.a_man.keeper.models;

/**
 * A registered user's profile, kept at users/<email with "." as ",">. The profile dialog also
 * writes its children one by one (name, autoBackup, dateOfBirth), and a backup writes
 * backupSummary.
 */
public class User {
    private String name;
    private String dateOfBirth;
    private String timeJoined;
    private String backupSummary;
    private boolean autoBackup;

    public User() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getTimeJoined() {
        return timeJoined;
    }

    public void setTimeJoined(String timeJoined) {
        this.timeJoined = timeJoined;
    }

    public String getBackupSummary() {
        return backupSummary;
    }

    public void setBackupSummary(String backupSummary) {
        this.backupSummary = backupSummary;
    }

    public boolean getAutoBackup() {
        return autoBackup;
    }

    public void setAutoBackup(boolean autoBackup) {
        this.autoBackup = autoBackup;
    }
}
