/*
 * Shows a bottom-sheet PIN prompt that checks the entered PIN and reports the result to the
 * AuthManager singleton. onCreate sets up the window, copies the user ID and transaction type from
 * the launching intent into an IfaaBaseInfo, and attaches the keyboard and input listener. Each
 * finished entry is checked through EtasAuthentication: a match calls doAuthenticate, and a miss
 * spends one retry until none are left. Back, the back button and an outside touch all cancel
 * through doError.
 */
package com.valmeza.etas.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.views.CustomKeyboard;
import com.valmeza.etas.views.PasswordEditText;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.pin.constants.PinConstants;
import com.zenletra.sdk.util.StringUtils;

public class PinAuthActivity extends Activity {
    /**
     * Read once when the activity is created. If it starts at 3, the first two misses show 2 and 1
     * left, and the third drops it to 0, which ends the flow with code 103.
     */
    private int retryNum = ETASManager.getAuthNumber();

    private IfaaBaseInfo mIFAABaseInfo;
    private CustomKeyboard mCustomKeyboard;
    private PasswordEditText mAuthPwdEditText;
    private TextView mWrongPwdPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWindow must run first because it sets the content view that initView searches with
        // findViewById. initLister runs last because it uses the fields that initView fills.
        initWindow();
        initOperateParams();
        initView();
        initLister();
    }

    private void initOperateParams(){
        Intent intent = getIntent();
        //IFAABaseInfo 存放操作的一些基本信息
        mIFAABaseInfo = new IfaaBaseInfo(this);
        mIFAABaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN);
        mIFAABaseInfo.setUserID(intent.getStringExtra(PinConstants.PIN_KEY_USER_ID));
        mIFAABaseInfo.setTransactionType(intent.getStringExtra(PinConstants.PIN_KEY_TRANSACTION_TYPE));
    }

    private void initWindow(){
        Window window = getWindow();
        // Not-touch-modal lets touches outside the sheet pass to the windows behind it.
        // Watch-outside-touch delivers such a touch to onTouchEvent as ACTION_OUTSIDE, which
        // cancels the prompt.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setContentView(R.layout.activity_pin_auth);
        // MATCH_PARENT width and WRAP_CONTENT height, so the sheet spans the screen
        // and sizes to its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_open_animation);
        window.setGravity(Gravity.BOTTOM);
    }

    private void initView(){
        mWrongPwdPrompt   = findViewById(R.id.wrong_password_prompt);

        mAuthPwdEditText  = findViewById(R.id.verify_password);
        mCustomKeyboard = new CustomKeyboard(this);
        if(mAuthPwdEditText != null) {
            mCustomKeyboard.registerEditText(mAuthPwdEditText, true);
        }
    }

    private void initLister() {
        mAuthPwdEditText.OnTextInputListener(new PasswordEditText.OnTextInputListener() {
            // Set after a failed attempt. The next non-empty input then clears the retry message,
            // while an empty value leaves it in place.
            boolean isNeedClearPrompt = false;
            @Override
            public void onInputFinish(String password) {
                boolean result = verifyPassword(password);
                if(result) {
                    doAuthenticate();
                } else {
                    retryNum--;
                    if(retryNum < 1) {
                        String error = getResources().getString(R.string.pin_verify_failed_prompt);
                        doError(103,error);
                    } else {
                        mWrongPwdPrompt.setText(String.format(getResources().getString(R.string.pin_verify_retry_prompt),retryNum));
                        autoWrongPromptAnimation(mWrongPwdPrompt);
                        isNeedClearPrompt = true;
                        resetPasswordView(mAuthPwdEditText);
                    }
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

    /**
     * Clears the field 400 ms later rather than at once. The Handler is bound to the looper of the
     * thread that calls this method.
     */
    private void resetPasswordView(final PasswordEditText pwdEditText) {
        Handler resetHandler  = new Handler();
        Runnable runnable     = new Runnable() { public void run() { pwdEditText.setText("");  } };
        resetHandler.postDelayed(runnable, 400);
    }

    private void autoWrongPromptAnimation(View view) {
        Animation shake = AnimationUtils.loadAnimation(this,R.anim.wrong_prompt_animation);
        view.startAnimation(shake);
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

    private boolean verifyPassword(String password) {
        EtasAuthentication authentication = new EtasAuthentication(mIFAABaseInfo);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return  authentication.verifyPassword(password.getBytes());
    }

    private void  doAuthenticate(){
        // The activity is finished first. AuthManager.doAuthenticate then runs on a separate
        // thread, not on the calling thread.
        finish();
        new Thread() {
            public void run() {
                AuthManager authManager = AuthManager.getInstance();
                authManager.doAuthenticate();
            }
        }.start();
    }

    /**
     * This is the shared exit for cancel (102) and for running out of retries (103). It finishes
     * the activity, then passes the code and message to AuthManager.doError on a new thread.
     */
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
