/*
 * A plain bean that the database fills by property name through its getters and setters. It has no
 * secure or recycled property. A NoteTodoRecording's isSecure() value is written under "secure"
 * but is not read back into this class. The no-argument constructor is what lets the database
 * create an instance before filling it.
 */
package com.lanvavia.a_man.keeper.models;

import java.util.ArrayList;

/**
 * The cloud copy of a NoteTodoRecording, read back from the database. Its property names are the
 * ones a NoteTodoRecording is written under (isNote() and getNote() are both "note", and so on),
 * so an item written as a NoteTodoRecording reads back as this.
 */
public class NoteTodoRecordingPojo {
    /**
     * The kind flags are Boolean wrappers, so a stored item without that child reads as null, not
     * false. Unboxing such a null into a boolean throws NullPointerException.
     */
    private Boolean note;
    private Boolean todo;
    private Boolean recording;
    private Boolean shared;
    private String color;
    private int mod;
    private String owner;
    private String superUuid;
    private String alarm;
    private String title;
    private String location;
    private String content;
    /**
     * date and mod are primitives, so they stay 0 when the stored item lacks them.
     */
    private long date;
    private String uuid;
    private ArrayList<TodoHolder> listForTodo;

    public NoteTodoRecordingPojo() {

    }

    public Boolean getNote() {
        return note;
    }

    public void setNote(Boolean note) {
        this.note = note;
    }

    public Boolean getTodo() {
        return todo;
    }

    public void setTodo(Boolean todo) {
        this.todo = todo;
    }

    public Boolean getRecording() {
        return recording;
    }

    public void setRecording(Boolean recording) {
        this.recording = recording;
    }

    public Boolean getShared() {
        return shared;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getMod() {
        return mod;
    }

    public void setMod(int mod) {
        this.mod = mod;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSuperUuid() {
        return superUuid;
    }

    public void setSuperUuid(String superUuid) {
        this.superUuid = superUuid;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ArrayList<TodoHolder> getListForTodo() {
        return listForTodo;
    }

    public void setListForTodo(ArrayList<TodoHolder> listForTodo) {
        this.listForTodo = listForTodo;
    }
}
