/*
 * Shows a bottom-sheet screen that enrolls a new PIN by asking for it twice, then reports the
 * outcome to the AuthManager singleton. onCreate sets up the window, copies the user ID and
 * transaction type from the launching intent into an IfaaBaseInfo, and attaches both password
 * fields to one custom keyboard, each with its own listener. The entry accepted in the first field
 * is held in promptPassword. The second field must match it before savePassword stores the PIN
 * through EtasRegister. A successful save unlocks through PasswordManager and calls doRegister. A
 * failed save, back, the back button and an outside touch all call doError, and both exits finish
 * the activity first.
 */
package com.valmeza.etas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.manager.PasswordManager;
import com.valmeza.etas.utils.Validator;
import com.valmeza.etas.views.CustomKeyboard;
import com.valmeza.etas.views.PasswordEditText;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.pin.constants.PinConstants;
import com.zenletra.sdk.util.StringUtils;

public class PinSettingActivity extends BaseActivity {
    private IfaaBaseInfo mIFAABaseInfo;

    private CustomKeyboard mCustomKeyboard;
    private PasswordEditText mProvidedPwdEditText;
    private PasswordEditText mEnrolledPwdEditText;
    private TextView mWrongPwdPrompt;

    /**
     * Holds the first entry until the confirmation field matches it. It stays null until the first
     * field accepts an entry.
     */
    private String promptPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWindow sets the content view, so it must run before initView calls findViewById.
        // initLister needs the fields that initView fills, so it runs last.
        initWindow();
        initOperateParams();
        initView();
        initLister();
    }

    private void initWindow(){
        Window window = getWindow();
        // Not-touch-modal passes outside touches to the windows behind the sheet.
        // Watch-outside-touch reports them to onTouchEvent as ACTION_OUTSIDE, which cancels
        // enrollment.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setContentView(R.layout.activity_pin_setting);
        // MATCH_PARENT width and WRAP_CONTENT height, shown at the bottom.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_open_animation);
        window.setGravity(Gravity.BOTTOM);
    }

    private void initOperateParams(){
        Intent intent = getIntent();
        //IFAABaseInfo 存放操作的一些基本信息
        mIFAABaseInfo = new IfaaBaseInfo(this);
        mIFAABaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN);
        mIFAABaseInfo.setUserID(intent.getStringExtra(PinConstants.PIN_KEY_USER_ID));
        mIFAABaseInfo.setTransactionType(intent.getStringExtra(PinConstants.PIN_KEY_TRANSACTION_TYPE));
    }

    private void initView(){
        mWrongPwdPrompt         = findViewById(R.id.wrong_password_prompt);

        mProvidedPwdEditText    = findViewById(R.id.provided_password);
        mEnrolledPwdEditText    = findViewById(R.id.enrolled_password);

        mCustomKeyboard = new CustomKeyboard(this);
        if(mProvidedPwdEditText != null) {
            mCustomKeyboard.registerEditText(mProvidedPwdEditText);
        }
        if(mEnrolledPwdEditText != null) {
            mCustomKeyboard.registerEditText(mEnrolledPwdEditText);
        }
    }

    private void initLister() {
        mProvidedPwdEditText.OnTextInputListener(new PasswordEditText.OnTextInputListener(){
            // Each field's listener keeps its own flag. After a prompt is shown, the next
            // non-empty input in that field clears it.
            boolean isNeedClearPrompt = false;

            @Override
            public void onInputFinish(String password) {
                // When Validator.isPassword returns true, the entry is rejected: the verify prompt
                // is shown, this field is cleared after 400 ms, and promptPassword keeps its
                // earlier value. Otherwise the entry is stored and focus moves to the confirmation
                // field.
                if(Validator.isPassword(password)){
                    isNeedClearPrompt = true;
                    mWrongPwdPrompt.setText(R.string.pin_verify_prompt);
                    resetPasswordView(mProvidedPwdEditText);
                } else{
                    mEnrolledPwdEditText.requestFocus();
                    promptPassword = password;
                }
                return ;
            }

            @Override
            public void onTextChanged(String password) {
                if(StringUtils.isNotEmpty(password) && isNeedClearPrompt) {
                    mWrongPwdPrompt.setText("");
                    isNeedClearPrompt = false;
                }
            }
        });

        mEnrolledPwdEditText.OnTextInputListener(new PasswordEditText.OnTextInputListener(){
            boolean isNeedClearPrompt = false;

            @Override
            public void onInputFinish(String password){
                // On a mismatch only the confirmation field is cleared, and promptPassword is
                // kept. For example, entering 1234 and then 1243 shows the incompatible prompt and
                // clears the second field, so only the confirmation has to be retyped.
                if(StringUtils.equals(promptPassword,password)){
                    boolean result = savePassword(password);
                    if(result) {
                        // Runs only after the save succeeds. It passes the auth type's value, the
                        // transaction type and the user ID from mIFAABaseInfo, and it runs before
                        // AuthManager is told about the registration.
                        PasswordManager.unlock(PinSettingActivity.this,
                                mIFAABaseInfo.getAuthType().getValue(),
                                mIFAABaseInfo.getTransactionType(),
                                mIFAABaseInfo.getUserID());
                        doRegister();
                    } else {
                        // A failed save ends the whole flow with code 101. The user is not given
                        // another try on this screen.
                        doError(101,getResources().getString(R.string.pin_enroll_failed_prompt));
                    }
                } else {
                    isNeedClearPrompt = true;
                    mWrongPwdPrompt.setText(R.string.pin_enroll_incompatible_prompt);
                    resetPasswordView(mEnrolledPwdEditText);
                }
                return ;
            }

            @Override
            public void onTextChanged(String password) {
                if(StringUtils.isNotEmpty(password) && isNeedClearPrompt) {
                    mWrongPwdPrompt.setText("");
                    isNeedClearPrompt = false;
                }
            }
        });
    }

    private boolean savePassword(String password) {
        EtasRegister register =  new EtasRegister(mIFAABaseInfo);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return register.setPassword(password.getBytes(),true);
    }

    /**
     * Clears the field 400 ms later, not at once. The Handler is bound to the looper of the thread
     * that calls this method.
     */
    private void resetPasswordView(final PasswordEditText pwdEditText) {
        Handler resetHandler  = new Handler();
        Runnable runnable     = new Runnable() { public void run() { pwdEditText.setText("");  } };
        resetHandler.postDelayed(runnable, 400);
    }

    public void windowBack(View v) {
        onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            onBackPressed();
            return  true;
        }
        return  super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        doError(102,"Operation cancel.");
    }

    /**
     * Finishes the activity, then calls AuthManager.doRegister on a new thread. doError below
     * follows the same order with its code and message.
     */
    private void  doRegister(){
        finish();
        new Thread() {
            public void run() {
                AuthManager authManager = AuthManager.getInstance();
                authManager.doRegister();
            }
        }.start();
    }

    private void doError(final int resultCode,final String resultMsg){
        finish();
        new Thread() {
            public void run() {
                AuthManager authManager = AuthManager.getInstance();
                authManager.doError(resultCode,resultMsg);
            }
        }.start();

    }
}
