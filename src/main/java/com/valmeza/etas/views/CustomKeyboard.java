package com.valmeza.etas.views;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valmeza.etas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own PIN keypad (layout etas_pin_keyboard, included by the PIN screens). The PIN fields
 * take no system keyboard, so each key types into the registered field that has focus, or into
 * the first registered field while none has.
 */
public class CustomKeyboard {
    private Activity mHostActivity;
    private View mKeyboardView;
    private List<EditText> mEditTexts = new ArrayList<EditText>();

    private View.OnClickListener mKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View key) {
            EditText target = getTarget();
            if (target == null) {
                return;
            }
            Editable text = target.getText();
            int start = target.getSelectionStart();
            // getSelectionStart is -1 when the field has no cursor; typing then goes to the end.
            if (start < 0) {
                start = text.length();
            }
            // Delete removes the one character before the cursor and does nothing at position 0.
            if (key.getId() == R.id.key_delete) {
                if (start > 0) {
                    text.delete(start - 1, start);
                }
            } else {
                // Every other key inserts its own label, so a Button's text is what gets typed. A
                // selected range is not replaced; the label goes in at its start.
                text.insert(start, ((Button) key).getText());
            }
        }
    };

    public CustomKeyboard(Activity host) {
        mHostActivity = host;
        mKeyboardView = host.findViewById(R.id.keyboard_view);
        // Without keyboard_view in the host layout, no keys are bound, and showKeyboard only hides
        // the system keyboard.
        if (mKeyboardView != null) {
            bindKeys(mKeyboardView);
        }
    }

    /**
     * Walks the whole view tree so keys nested in rows are found. Every Button, delete included,
     * gets the same listener.
     */
    private void bindKeys(View view) {
        if (view instanceof Button) {
            view.setOnClickListener(mKeyListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindKeys(group.getChildAt(i));
            }
        }
    }

    public void registerEditText(EditText editText) {
        registerEditText(editText, false);
    }

    /**
     * @param requestFocus true to give the field focus and show the keypad at once
     */
    public void registerEditText(final EditText editText, boolean requestFocus) {
        // Registering a field twice adds it twice. The first field registered is the fallback
        // target.
        mEditTexts.add(editText);
        // Keeps the system keyboard from opening when the field gains focus.
        editText.setShowSoftInputOnFocus(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(v);
                }
            }
        });
        // Clicking a field that already has focus fires no focus change, so the keypad is shown
        // here as well.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.requestFocus();
                showKeyboard(v);
            }
        });
        if (requestFocus) {
            editText.requestFocus();
            showKeyboard(editText);
        }
    }

    private EditText getTarget() {
        View focus = mHostActivity.getWindow().getCurrentFocus();
        // Focus on an unregistered field is ignored, and keys then go to the first registered one.
        if (focus instanceof EditText && mEditTexts.contains(focus)) {
            return (EditText) focus;
        }
        return mEditTexts.isEmpty() ? null : mEditTexts.get(0);
    }

    private void showKeyboard(View field) {
        InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the system keyboard in case it was already up before the keypad appears.
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        if (mKeyboardView != null) {
            mKeyboardView.setVisibility(View.VISIBLE);
        }
    }
}
