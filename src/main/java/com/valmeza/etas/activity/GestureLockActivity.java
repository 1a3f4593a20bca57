/*
 * Collects a gesture pattern either to enroll it or to verify it, with the mode taken from an
 * intent extra. In enroll mode, a first pattern of at least 4 points is kept in mChoosePattern and
 * a second drawing must equal it; the pattern is then saved as bytes through EtasRegister. In
 * verify mode each drawing is turned into the same bytes and checked through EtasAuthentication,
 * and each failure uses up one retry until the gesture is locked. updateStatus maps each
 * LockStatus to prompt text, colour and display mode, and the final results go to AuthManager on a
 * background thread after the activity finishes.
 */
package com.valmeza.etas.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.constants.IfaaConstants;
import com.valmeza.etas.manager.PasswordManager;
import com.valmeza.etas.views.GestureIndicatorGroup;
import com.valmeza.etas.views.GestureLockViewGroup;
import com.valmeza.etas.views.GestureLockViewGroup.DisplayMode;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;

import java.util.ArrayList;
import java.util.List;

public class GestureLockActivity extends BaseActivity {
    // 延迟handler时间
    private long DELAYTIME = 600;

    private GestureLockViewGroup mGestureLockView;
    private TextView mLockPromptText, mRepaintpromptText;
    private GestureIndicatorGroup lockPatternIndicator;
    private IfaaBaseInfo ifaaBaseInfo;

    /**
     * null means no first pattern has been accepted yet; resetLockPattern sets it back to null so
     * enrollment starts over.
     */
    private List<Integer> mChoosePattern = null;
    private boolean isShowRegisterView;
    /**
     * Remaining verify attempts; the intent extra overrides the default of 5, and each failed
     * verify subtracts one.
     */
    private int retryNum = 5;

    /**
     * 锁定界面状态枚举
     */
    private enum LockStatus {
        // 默认绘制提示
        ENROLL_DEFAULT(R.string.gesture_enroll_normal_prompt),
        // 第一次绘制完成，等待确认
        ENROLL_SUCCESS(R.string.gesture_enroll_confirm_lock_prompt),
        // 密码绘制不足 4 个点
        ENROLL_LESS_ERROR(R.string.gesture_enroll_lock_failed_prompt, true),
        // 确认密码序列与第一次设置不一致
        ENROLL_CONFIRM_ERROR(R.string.gesture_enroll_incompatible_lock_prompt, true),
        // 两次设置密码序列一致
        ENROLL_CONFIRM_SUCCESS(R.string.gesture_enroll_success_prompt),
        // 注册失败
        ENROLL_FAILED(R.string.gesture_enroll_failed_prompt, true),
        // 校验密码成功
        VERIFY_SUCCESS(R.string.gesture_verify_success_prompt),
        // 校验密码失败
        VERIFY_FAILED(R.string.gesture_verify_failed_prompt, true),
        // 校验手势密码错误
        VERIFY_RETRY_PROMPT(R.string.gesture_verify_retry_prompt, true),
        // 锁定密码
        PASSWORD_HANDLE_LOCK_PROMPT(R.string.gesture_handle_lock_prompt, true);

        private int strId;
        private int colorId;
        private boolean isWrongPrompt;

        private LockStatus(int strId) {
            this(strId, false);
        }

        /**
         * The prompt colour follows from isWrongPrompt: wrong prompts get the wrong-prompt colour
         * and all others the normal colour.
         */
        private LockStatus(int strId, boolean isWrongPrompt) {
            this.strId = strId;
            this.isWrongPrompt = isWrongPrompt;
            if (isWrongPrompt) {
                colorId = R.color.gesture_wrong_prompt_text_color;
            } else {
                colorId = R.color.gesture_normal_prompt_text_color;
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_lock);
        initOperateParams();
        initView();
        initLister();
    }

    private void initOperateParams() {
        Intent intent = getIntent();
        isShowRegisterView = intent.getBooleanExtra(IfaaConstants.IFAA_KEY_IS_REGISTER_VIEW, false);
        // If the extra is absent, the current value of 5 is passed as the default and kept.
        retryNum = intent.getIntExtra(IfaaConstants.IFAA_KEY_MAX_AUTH_NUM, retryNum);
        // The same user ID, transaction type and gesture auth type are later passed to
        // EtasRegister, EtasAuthentication and PasswordManager.
        ifaaBaseInfo = new IfaaBaseInfo(this);
        ifaaBaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE);
        ifaaBaseInfo.setUserID(intent.getStringExtra(IfaaConstants.IFAA_KEY_USER_ID));
        ifaaBaseInfo.setTransactionType(intent.getStringExtra(IfaaConstants.IFAA_KEY_TRANSACTION_TYPE));
    }


    /**
     * 进行视图的初始化
     */
    private void initView() {
        initStatusBar();
        mLockPromptText = findViewById(R.id.tv_prompt_lock_on);
        mRepaintpromptText = findViewById(R.id.tv_prompt_repaint);
        mGestureLockView = findViewById(R.id.gesture_lock_view_group_lock_on);
        lockPatternIndicator = findViewById(R.id.linkage_group);

        // 设置默认状态对应的颜色和字符串
        mLockPromptText.setTextColor(getResources()
                .getColor(LockStatus.ENROLL_DEFAULT.colorId));
        mLockPromptText.setText(LockStatus.ENROLL_DEFAULT.strId);
        TextView title = findViewById(R.id.titleView);
        if (isShowRegisterView) {
            // 注册模式显示手势指示器
            lockPatternIndicator.setVisibility(View.VISIBLE);
            title.setText(R.string.gesture_enroll_title);
        } else {
            lockPatternIndicator.setVisibility(View.GONE);
            // 验证模式显示绘制轨迹
            mGestureLockView.setShowPath(true);
            ImageView headIcon = findViewById(R.id.head_icon);
            headIcon.setVisibility(View.VISIBLE);
            title.setText(R.string.gesture_verify_title);
        }

    }

    /**
     * 监听事件的处理
     */
    private void initLister() {
        mRepaintpromptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重置手势
                mRepaintpromptText.setVisibility(View.INVISIBLE);
                // Hides the repaint link again and discards the first pattern, so the next drawing
                // counts as a new first pattern.
                resetLockPattern();
            }
        });

        // 设置手势解锁视图的监听
        mGestureLockView.setOnPatternListener(patternListener);
    }

    private GestureLockViewGroup.OnPatternListener patternListener = new GestureLockViewGroup.OnPatternListener() {

        // Cancels any pending reset to DEFAULT, so a delayed runnable from the previous drawing
        // cannot clear the one now being drawn.
        @Override
        public void onPatternStart() {
            // 删除之前的未执行任务
            mGestureLockView.removePatternRunnable();
        }

        @Override
        public void onPatternComplete(List<Integer> pattern) {
            if (isShowRegisterView) {
                if (mChoosePattern == null) {
                    // The 4-point minimum applies only to the first enroll drawing; the confirm
                    // drawing is only compared. For example, first [0,1,2,5] is kept; a confirm of
                    // [0,1,2,5] succeeds and [0,1,2] gives ENROLL_CONFIRM_ERROR.
                    if (pattern.size() < 4) {
                        updateStatus(LockStatus.ENROLL_LESS_ERROR, pattern);
                        return;
                    }
                    // 第一次设置密码
                    mChoosePattern = new ArrayList<Integer>(pattern);
                    updateStatus(LockStatus.ENROLL_SUCCESS, pattern);
                    return;
                }
                // List.equals needs the same points in the same order; [0,1,2,5] does not equal
                // [5,2,1,0].
                if (mChoosePattern.equals(pattern)) {
                    // 与第一次的一样，说明设置成功
                    updateStatus(LockStatus.ENROLL_CONFIRM_SUCCESS, pattern);
                    return;
                }
                // 与第一次不一样，说明设置失败
                updateStatus(LockStatus.ENROLL_CONFIRM_ERROR, pattern);

            } else {
                if (verifyChosenPattern(pattern)) {
                    // 密码匹配成功
                    updateStatus(LockStatus.VERIFY_SUCCESS, pattern);
                    return;
                }
                // With the default of 5, the first four failures show the retry prompt with 4, 3,
                // 2 and 1 left, and the fifth failure brings the count to 0 and locks. With an
                // extra of 1, the first failure locks.
                retryNum--;
                if (retryNum < 1) {
                    updateStatus(LockStatus.PASSWORD_HANDLE_LOCK_PROMPT, pattern);
                } else {
                    updateStatus(LockStatus.VERIFY_RETRY_PROMPT, pattern);
                }
            }
        }
    };

    /**
     * 更新界面状态
     */
    @SuppressLint("StringFormatInvalid")
    private void updateStatus(final LockStatus status, List<Integer> pattern) {
        // The text and colour common to every status are set first; the switch then adds view
        // changes for each status and may override the text.
        mLockPromptText.setTextColor(getResources().getColor(status.colorId));
        mLockPromptText.setText(status.strId);
        if (status.isWrongPrompt) {
            autoWrongPromptAnimation(mLockPromptText);
        }
        switch (status) {
            case ENROLL_DEFAULT:
                mGestureLockView.postPatternRunnable(DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_SUCCESS:
                // mChoosePattern has already been set by the listener, so the indicator shows the
                // first pattern and the repaint link appears.
                if (mChoosePattern != null) {
                    lockPatternIndicator.setIndicator(pattern);
                    mRepaintpromptText.setVisibility(View.VISIBLE);
                }
                mGestureLockView.postPatternRunnable(DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_LESS_ERROR:
                // 密码绘制不足 4 个点，更新状态
                mGestureLockView.setPattern(DisplayMode.ERROR);
                mGestureLockView.postPatternRunnable(DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_CONFIRM_ERROR:
                mGestureLockView.setPattern(DisplayMode.ERROR);
                mGestureLockView.postPatternRunnable(DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_CONFIRM_SUCCESS:
                mGestureLockView.postPatternRunnable(DisplayMode.DEFAULT, DELAYTIME);
                // The success prompt is shown and a reset is posted; if the save fails, the result
                // is reported as a CLIENT_ERROR with the enroll-failed text instead of
                // registering.
                boolean result = saveChosenPattern(pattern);
                if (result) {
                    doRegister();
                    PasswordManager.unlock(GestureLockActivity.this, ifaaBaseInfo.getAuthType().getValue(), ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());
                } else {
                    doError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR.getValue(), getResources().getString(LockStatus.ENROLL_FAILED.strId));
                }
                break;
            case VERIFY_SUCCESS:
                // PasswordManager.unlock is called before doAuthenticate finishes the activity and
                // reports the result.
                PasswordManager.unlock(GestureLockActivity.this, ifaaBaseInfo.getAuthType().getValue(), ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());
                doAuthenticate();
                break;
            case PASSWORD_HANDLE_LOCK_PROMPT:
                // At zero retries the pattern is shown as an error, the gesture is locked through
                // PasswordManager, and the result is reported as STATUS_RESULT_SYSTEM_BLOCK.
                mGestureLockView.setPattern(DisplayMode.ERROR);
                PasswordManager.lock(GestureLockActivity.this, ifaaBaseInfo.getAuthType().getValue(), ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());
                doError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK.getValue(), getResources().getString(LockStatus.PASSWORD_HANDLE_LOCK_PROMPT.strId));
                break;
            case VERIFY_RETRY_PROMPT:
                mGestureLockView.setPattern(DisplayMode.ERROR);
                mGestureLockView.postPatternRunnable(DisplayMode.DEFAULT, DELAYTIME);
                // This replaces the plain text set above with the string formatted with the
                // remaining count; for example, retryNum 3 puts 3 into the prompt.
                mLockPromptText.setTextColor(getResources().getColor(LockStatus.VERIFY_RETRY_PROMPT.colorId));
                mLockPromptText.setText(String.format(getResources().getString(LockStatus.VERIFY_RETRY_PROMPT.strId), retryNum));
                autoWrongPromptAnimation(mLockPromptText);
                break;
            default:
                break;
        }
    }

    /**
     * 校验密码
     */
    private boolean verifyChosenPattern(List<Integer> pattern) {
        EtasAuthentication etasAuthentication = new EtasAuthentication(ifaaBaseInfo);
        byte[] password = calPassword(pattern);
        return etasAuthentication.verifyPassword(password);
    }

    /**
     * 保存密码
     */
    private boolean saveChosenPattern(List<Integer> pattern) {
        EtasRegister etasRegister = new EtasRegister(ifaaBaseInfo);
        byte[] password = calPassword(pattern);
        return etasRegister.setPassword(password, true);
    }

    /**
     * Each point index becomes one byte in drawing order, so [0,4,8,5] gives {0,4,8,5}; byteValue
     * keeps only the low 8 bits of each index.
     */
    private byte[] calPassword(List<Integer> pattern) {
        byte[] password = new byte[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            password[i] = pattern.get(i).byteValue();
        }
        return password;
    }

    /**
     * 重置手势绘制状态
     */
    void resetLockPattern() {
        // The enroll prompt is restored only in register mode; the pattern view and indicator are
        // reset in both modes.
        if (isShowRegisterView) {
            mRepaintpromptText.setVisibility(View.INVISIBLE);
            mLockPromptText.setTextColor(getResources().getColor(LockStatus.ENROLL_DEFAULT.colorId));
            mLockPromptText.setText(LockStatus.ENROLL_DEFAULT.strId);
        }

        mChoosePattern = null;

        mGestureLockView.setPattern(DisplayMode.DEFAULT);
        lockPatternIndicator.setDefaultIndicator();
    }


    /**
     * Sends this view click through the same path as the back key.
     */
    public void windowBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back does not call the default back handling; it reports STATUS_RESULT_CANCELED, and
        // doError finishes the activity.
        doError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED.getValue(), "Operation cancel.");
    }

    /**
     * 在密码错误的时候使用，文字通过平移做晃动的提示
     */
    private void autoWrongPromptAnimation(View view) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.wrong_prompt_animation);
        view.startAnimation(shake);
    }

    /**
     * Each do method finishes the activity first and then calls AuthManager on a new thread, so
     * that call never runs on the UI thread.
     */
    private void doRegister() {
        finish();
        new Thread() {
            @Override
            public void run() {
                AuthManager authManager = AuthManager.getInstance();
                authManager.doRegister();
            }
        }.start();
    }

    private void doAuthenticate() {
        finish();
        new Thread() {
            @Override
            public void run() {
                AuthManager authManager = AuthManager.getInstance();
                authManager.doAuthenticate();
            }
        }.start();
    }

    /**
     * Used for cancel, lock and store failures.
     */
    private void doError(final int resultCode, final String resultDesc) {
        finish();
        new Thread() {
            @Override
            public void run() {
                AuthManager authManager = AuthManager.getInstance();
                authManager.doError(resultCode, resultDesc);
            }
        }.start();
    }

}
