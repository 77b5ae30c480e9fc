/*
 * Adds nothing to EditText. Each of the three constructors passes its arguments straight to the
 * matching super constructor, so the view inflates from XML exactly as a plain EditText does.
 */
package com.lanvavia.a_man.keeper.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The EditText of the vault dialogs (dialog_locker_login, dialog_locker_setup).
 */
public class MyEditText extends EditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
