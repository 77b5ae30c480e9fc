/*
 * A Realm-stored record that holds one item of any kind behind plain accessors. The three kind
 * flags are independent booleans, and this class does not keep them exclusive. Only the instance
 * fields are persisted. The statics are process-wide and are shared by every screen and instance.
 */
package com.lanvavia.a_man.keeper.models;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One stored item: a text or image note, a todo list or a voice recording. Queries name the
 * fields directly (isRecycled, isSecure, isNote, isTodo, isRecording, isShared, uuid, superUuid,
 * alarm, date), so they must keep these names. The static flags are not stored; they tell the
 * main list what changed while another screen was open.
 */
public class NoteTodoRecording extends RealmObject {

    /**
     * No code here resets these flags. Each keeps its last value until some code writes it again,
     * and all are lost when the process ends.
     */
    public static boolean isNew;
    public static boolean inserted;
    public static boolean updated;
    public static boolean recycled;
    public static boolean isPlayingRecording;
    public static int updatedAt;

    private boolean isNote;
    private boolean isTodo;
    private boolean isRecording;
    private boolean isShared;
    private boolean isSecure;
    private boolean isRecycled;
    private String color;
    private String alarm;
    private String location;
    private long date;
    private String uuid;
    /**
     * superUuid is the item's key in the cloud, as data/<email key>/<superUuid>, and it also names
     * the folder for its media file. uuid holds either a text marker or the media file's path, and
     * that path's file name names the stored copy.
     */
    private String superUuid;
    private String title;
    private String content;
    private int mod;
    private String owner;
    private RealmList<TodoHolder> listForTodo;

    public boolean isNote() {
        return isNote;
    }

    public void setNote(boolean note) {
        isNote = note;
    }

    public boolean isTodo() {
        return isTodo;
    }

    public void setTodo(boolean todo) {
        isTodo = todo;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void setSecure(boolean secure) {
        isSecure = secure;
    }

    /**
     * There is no getter for isRecycled. Code reads it through Realm queries on the field name.
     */
    public void setRecycled(boolean recycled) {
        isRecycled = recycled;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public String getSuperUuid() {
        return superUuid;
    }

    public void setSuperUuid(String superUuid) {
        this.superUuid = superUuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public RealmList<TodoHolder> getListForTodo() {
        return listForTodo;
    }

    public void setListForTodo(RealmList<TodoHolder> listForTodo) {
        this.listForTodo = listForTodo;
    }
}
