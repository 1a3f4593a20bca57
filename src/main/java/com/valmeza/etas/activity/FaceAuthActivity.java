/*
 * Shows the face-verification screen for a register or authentication flow and turns status codes
 * into screen changes and final callback results. The static onStatus stores the register,
 * authentication and callback objects in static fields, starts this activity when input is
 * awaited, and broadcasts the status ordinal within the app's own package. The receiver registered
 * in onCreate reads that ordinal back and updates the title, icon and fallback button. Retries go
 * back through authAgain on whichever flow is active, while cancel, fallback, failure and lockout
 * each report one EtasResult and one status to the callback before finishing.
 */
package com.valmeza.etas.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon.AuthStatusCode;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.biz.EtasAuthenticatorCallback;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.views.FaceAuthSuccessView;
import com.valmeza.etas.views.FaceAuthSuccessView.OnCircleFinishListener;

import java.lang.ref.WeakReference;

public class FaceAuthActivity extends Activity implements OnClickListener {
    /**
     * 状态变更的广播Action
     */
    public static final String BROADCAST_FACE_AUTH_STATUS_ACTION = "com.valmeza.etas.activity.FaceAuthActivity_status_action";
    /**
     * 状态变更的名
     */
    public static final String FACE_AUTH_STATUS_VALUE = "com.valmeza.etas.activity.FaceAuthActivity_status_value";

    /**
     * Set by onStatus, which is static and so can only write static fields, then read by the
     * button handlers and the receiver; onDestroy clears them.
     */
    private static EtasAuthenticatorCallback mIfaaAuthenticatorCallback;
    private static EtasRegister mEtasRegister;
    private static EtasAuthentication mEtasAuthentication;

    private TextView mTvCancel;
    private TextView mTvReasonTitle;
    private ImageView mFaceImage;
    private TextView mTvFallback;
    private LinearLayout mLlFaceAuth;
    private LinearLayout mLlFallback;
    private FaceAuthSuccessView mFaceAuthSuccessView;

    /**
     * Smaller of the success view's width and height, captured when the window gains focus; half
     * of it becomes the radius passed to loadCircle.
     */
    private static int successViewSize;

    private BroadcastReceiver statusReciver;
    // 人脸认证失败次数
    private int authNum;
    private String mReasonTitle;
    private String mFallbackTitle;
    //是否是注册状态
    private boolean mRegisterStatus;
    private TextView tvPoweredByIfaa;
    /**
     * Set when success arrives; from then on the back key no longer reports a cancellation.
     */
    private boolean isSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.stopMethodTracing();
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction(BROADCAST_FACE_AUTH_STATUS_ACTION);
        // Statuses broadcast while no receiver is registered are not delivered to this screen; the
        // receiver holds the activity only weakly.
        this.statusReciver = new MyBroadcastReceiver(this);
        // Not exported, so only this app's own status broadcasts reach it (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.statusReciver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.statusReciver, statusFilter);
        }
        this.initView();
    }

    /**
     * Reads the three extras put by onStatus; a missing fallbackTitle stays null and
     * registerStatus defaults to false, which selects the authentication flow.
     */
    private void initView() {
        Intent intent = getIntent();
        mReasonTitle = intent.getStringExtra("reasonTitle");
        mFallbackTitle = intent.getStringExtra("fallbackTitle");
        mRegisterStatus = intent.getBooleanExtra("registerStatus", false);
        setContentView(R.layout.activity_face_auth);
        mTvReasonTitle = findViewById(R.id.tv_reasion_title);
        mTvReasonTitle.setText(mReasonTitle);
        mFaceAuthSuccessView = findViewById(R.id.success_view);
        mFaceImage = findViewById(R.id.face_image);
        mLlFaceAuth = findViewById(R.id.ll_face_auth);
        mLlFallback = findViewById(R.id.ll_fallback);
        mTvCancel = findViewById(R.id.tv_cancle);
        mTvCancel.setOnClickListener(this);
        mTvFallback = findViewById(R.id.tv_fallback);
        mTvFallback.setOnClickListener(this);

        tvPoweredByIfaa = findViewById(R.id.tvPoweredByIfaa);
        if (IfaaBaseInfo.showPowerByIfaaTv) {
            tvPoweredByIfaa.setVisibility(View.VISIBLE);
        } else {
            tvPoweredByIfaa.setVisibility(View.GONE);
        }

        // Starts the waiting animation on the face image; the success branch clears it.
        startAnimation();
    }

    /**
     * setPackage keeps delivery inside this app, and the status goes out as an int that
     * MyBroadcastReceiver compares against AuthStatusCode ordinals.
     */
    public static void sendIdentifyStatusChangeMessage(Context context, int status) {
        Intent intent = new Intent(BROADCAST_FACE_AUTH_STATUS_ACTION);
        intent.putExtra(FACE_AUTH_STATUS_VALUE, status);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The three objects are stored before anything else so the launched screen and its receiver
     * can use them. Only STATUS_WAITING_FOR_INPUT launches the activity, and every status, that
     * one included, is then broadcast. Launching from the application context rather than an
     * activity is why FLAG_ACTIVITY_NEW_TASK is set.
     */
    public static void onStatus(boolean isRegisterStatus, EtasRegister etasRegister, EtasAuthentication authentication, IfaaBaseInfo ifaaBaseInfo, AuthStatusCode statusCode, EtasAuthenticatorCallback ifaaAuthenticatorCallback) {
        final Context context = ifaaBaseInfo.getContext().getApplicationContext();
        mEtasAuthentication = authentication;
        mEtasRegister = etasRegister;
        mIfaaAuthenticatorCallback = ifaaAuthenticatorCallback;
        if (statusCode == AuthStatusCode.STATUS_WAITING_FOR_INPUT) {
            final Intent intent = new Intent();
            intent.setClass(context, FaceAuthActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("reasonTitle", ifaaBaseInfo.getReasionTitle());
            intent.putExtra("fallbackTitle", ifaaBaseInfo.getFallbackTitle());
            intent.putExtra("registerStatus", isRegisterStatus);
            context.startActivity(intent);
        }
        sendIdentifyStatusChangeMessage(context, statusCode.ordinal());
    }

    /**
     * The fallback button doubles as retry. authNum counts timeout and failure broadcasts: after
     * the first it is 1, so a click replays the animation and calls authAgain on the register or
     * authentication object; after the second it is 2 and a click ends the flow through
     * fallback().
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mTvCancel.getId()) {
            cancle();
        } else if (v.getId() == mTvFallback.getId()) {
            if (authNum <= 1) {
                startAnimation();
                if (mRegisterStatus) {
                    mEtasRegister.authAgain();
                } else {
                    mEtasAuthentication.authAgain();
                }
            } else {
                fallback();
            }
        }
    }

    /**
     * Waits one second on a background thread and then finishes, so the green success circle stays
     * visible briefly.
     */
    private void finishFaceAuthActivity() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs however the screen closes, so face auth is cancelled here even when cancle or fallback
     * already did so. The receiver from onCreate is removed, and the static references stay null
     * until the next onStatus call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ETASManager.ifaaCancel(FaceAuthActivity.this, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        unregisterReceiver(statusReciver);
        if (mEtasRegister != null) {
            mEtasRegister = null;
        }
        if (mEtasAuthentication != null) {
            mEtasAuthentication = null;
        }
        if (mIfaaAuthenticatorCallback != null) {
            mIfaaAuthenticatorCallback = null;
        }
    }

    /**
     * View sizes are known only after layout, so the size is read once the window has focus; for a
     * 600x480 view successViewSize is 480 and the circle radius later is 240.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            successViewSize = Math.min(mFaceAuthSuccessView.getWidth(), mFaceAuthSuccessView.getHeight());
        }
    }

    /**
     * Stops face auth, reports STATUS_RESULT_CANCELED as the result before RESULT_CANCELED as the
     * status, then closes; used by the cancel button and by back before success.
     */
    private void cancle() {
        ETASManager.ifaaCancel(FaceAuthActivity.this, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        IFAAErrorCodeEnum errorCode = IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
        String errMsg = "认证操作已被取消";
        EtasResult etasResult = new EtasResult(errorCode, errMsg);
        mIfaaAuthenticatorCallback.onResult(etasResult);
        mIfaaAuthenticatorCallback.onStatus(AuthStatusCode.RESULT_CANCELED);
        finish();
    }

    /**
     * Same sequence as cancle but with the fallback codes; reached from the button once authNum is
     * above 1.
     */
    private void fallback() {
        ETASManager.ifaaCancel(FaceAuthActivity.this, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        IFAAErrorCodeEnum errorCode = IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
        String errMsg = "认证操作已被取消并跳转到其他操作";
        EtasResult etasResult = new EtasResult(errorCode, errMsg);
        mIfaaAuthenticatorCallback.onResult(etasResult);
        mIfaaAuthenticatorCallback.onStatus(AuthStatusCode.RESULT_FALLBACK);
        finish();
    }

    /**
     * Unlike cancle and fallback it does not call ifaaCancel itself; it reports the lockout result
     * and status and finishes, and onDestroy then cancels.
     */
    private void systemBlock() {
        IFAAErrorCodeEnum errorCode = IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
        String errMsg = "连续多次校验失败，人脸校验被暂时锁定";
        EtasResult etasResult = new EtasResult(errorCode, errMsg);
        mIfaaAuthenticatorCallback.onResult(etasResult);
        mIfaaAuthenticatorCallback.onStatus(AuthStatusCode.RESULT_SYSTEMBLOCK);
        finish();
    }

    /**
     * Reports a face mismatch with RESULT_FAIL; the receiver calls it on a repeated timeout or
     * failure when no fallback button is offered.
     */
    private void fail() {
        IFAAErrorCodeEnum errorCode = IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
        String errMsg = "验证失败，系统人脸不匹配";
        EtasResult etasResult = new EtasResult(errorCode, errMsg);
        mIfaaAuthenticatorCallback.onResult(etasResult);
        mIfaaAuthenticatorCallback.onStatus(AuthStatusCode.RESULT_FAIL);
        finish();
    }

    /**
     * Plays face_auth_anim on the face image; called on creation and on every retry.
     */
    private void startAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.face_auth_anim);
        mFaceImage.startAnimation(animation);
    }

    /**
     * Turns broadcast status ordinals into screen updates. Widgets are reached through a weak
     * reference and the method returns if that activity is gone, but authNum, mRegisterStatus,
     * isSuccess, fail and finish go through the enclosing instance.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        WeakReference<FaceAuthActivity> weakrfaceAuthActivity;

        public MyBroadcastReceiver(FaceAuthActivity faceAuthActivity) {
            this.weakrfaceAuthActivity = new WeakReference<>(faceAuthActivity);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            final FaceAuthActivity faceAuthActivity = this.weakrfaceAuthActivity.get();
            if (faceAuthActivity == null) {
                return;
            }
            // A broadcast without the extra is read as RESULT_COMPLETED, which no branch below
            // handles, so it is ignored like any other unlisted status.
            int status = intent.getIntExtra(FACE_AUTH_STATUS_VALUE, AuthStatusCode.RESULT_COMPLETED.ordinal());
            if (status == AuthStatusCode.STATUS_WAITING_FOR_INPUT.ordinal()) {
                faceAuthActivity.mTvReasonTitle.setText(R.string.ifaa_face_dialog_title);
            } else if (status == AuthStatusCode.STATUS_NO_MATCH.ordinal()) {
                faceAuthActivity.mTvReasonTitle.setText(R.string.ifaa_again);
            } else if (status == AuthStatusCode.RESULT_TIMEOUT.ordinal()) {
                faceAuthActivity.mTvReasonTitle.setText(R.string.ifaa_face_authentication_timeout);
                faceAuthActivity.mFaceImage.setVisibility(View.VISIBLE);
                Animation shake = AnimationUtils.loadAnimation(faceAuthActivity, R.anim.shake);//加载动画资源文件
                faceAuthActivity.mFaceImage.startAnimation(shake); //给组件播放动画效果
                faceAuthActivity.mLlFallback.setVisibility(View.VISIBLE);
                faceAuthActivity.mLlFaceAuth.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
                // First attempt (authNum 0): the button offers a retry. Later attempts: register
                // mode or a blank fallback title ends with fail(); otherwise the button shows the
                // fallback title on the normal background.
                if (authNum < 1) {
                    faceAuthActivity.mTvFallback.setText(R.string.ifaa_again);
                } else {
                    //是否为注册状态
                    if (mRegisterStatus) {
                        //只回调返回失败状态，不跳转密码认证流程
                        fail();
                    } else {
                        if (IfaaCommonUtils.isBlank(mFallbackTitle)) {
                            fail();
                        } else {
                            faceAuthActivity.mTvFallback.setText(mFallbackTitle);
                            faceAuthActivity.mLlFaceAuth.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud);
                        }
                    }
                }
                // Incremented after the check, so the first timeout or failure sees 0 and the
                // second sees 1.
                authNum++;
            } else if (status == AuthStatusCode.RESULT_SYSTEMBLOCK.ordinal()) {
                faceAuthActivity.mTvReasonTitle.setText(R.string.ifaa_face_verify_locked);
                systemBlock();
            } else if (status == AuthStatusCode.RESULT_FAIL.ordinal()) {
                faceAuthActivity.mTvReasonTitle.setText(R.string.ifaa_face_authentication_failed);
                faceAuthActivity.mFaceImage.setVisibility(View.VISIBLE);
                Animation shake = AnimationUtils.loadAnimation(faceAuthActivity, R.anim.shake);//加载动画资源文件
                faceAuthActivity.mFaceImage.startAnimation(shake); //给组件播放动画效果
                faceAuthActivity.mLlFallback.setVisibility(View.VISIBLE);
                faceAuthActivity.mLlFaceAuth.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
                if (authNum < 1) {
                    faceAuthActivity.mTvFallback.setText(R.string.ifaa_again);
                } else {
                    //是否为注册状态
                    if (mRegisterStatus) {
                        //只回调返回失败状态，不跳转密码认证流程
                        fail();
                    } else {
                        if (IfaaCommonUtils.isBlank(mFallbackTitle)) {
                            fail();
                        } else {
                            faceAuthActivity.mTvFallback.setText(mFallbackTitle);
                            faceAuthActivity.mLlFaceAuth.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud);
                        }
                    }
                }
                authNum++;
            } else if (status == AuthStatusCode.RESULT_SUCCESS.ordinal()) {
                faceAuthActivity.mFaceImage.clearAnimation();
                faceAuthActivity.mFaceImage.setVisibility(View.GONE);
                isSuccess = true;
                faceAuthActivity.mTvCancel.setEnabled(false);
                faceAuthActivity.mTvReasonTitle.setText(R.string.ifaa_face_authentication_succeeded);
                faceAuthActivity.mFaceAuthSuccessView.loadCircle(successViewSize / 2);
                faceAuthActivity.mFaceAuthSuccessView.addCircleAnimatorEndListner(new OnCircleFinishListener() {
                    @Override
                    public void onCircleDone() {
                        faceAuthActivity.mFaceAuthSuccessView.setPaintColor(Color.GREEN);
                        finishFaceAuthActivity();
                    }
                });
            }
        }
    }

    /**
     * Back is always consumed, so the default back action never runs; before success it cancels,
     * and after success it does nothing while the delayed finish closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isSuccess) {
                cancle();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignores the requested theme and always applies ifaa_TransparentTheme.
     */
    @Override
    public void setTheme(int resid) {
        super.setTheme(R.style.ifaa_TransparentTheme);
    }

}
