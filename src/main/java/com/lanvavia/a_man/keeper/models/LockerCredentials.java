package com.lanvavia.a_man.keeper.models;

import io.realm.RealmObject;

/**
 * The vault's single set of credentials: a pin or password, and the recovery question and answer.
 */
public class LockerCredentials extends RealmObject {
    private String password;
    private String question;
    private String answer;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
