package com.lanvavia.a_man.keeper.models;

import io.realm.RealmObject;

/**
 * One row of a todo list, kept in NoteTodoRecording's listForTodo.
 */
public class TodoHolder extends RealmObject {
    // A new row starts empty, not null: the todo adapter tests getContent().isEmpty() on it.
    private String content = "";
    private boolean todoChecked;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isTodoChecked() {
        return todoChecked;
    }

    public void setTodoChecked(boolean todoChecked) {
        this.todoChecked = todoChecked;
    }
}
