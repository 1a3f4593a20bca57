/*
 * Runs face-based IFAA operations: a face match through IFAAFaceManager, then a command to the
 * trusted application (TA) with the request's signed identify data. init must run first, because
 * it sets mContext, ifaaFaceManager and ifaaManagerAdapter, which the other methods use. Register
 * and authenticate each start a worker thread. That thread blocks in AuthFace.process until a face
 * callback arrives or 5 s pass. Only on result 100 does it call sendMessageToTee, which builds the
 * response through buildResponse. Deregister skips the face step and goes straight to the TA.
 * Every operation ends with a single onResult on the worker thread.
 */
package com.zenletra.sdk.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Message;
import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.google.gson.Gson;
import com.zenletra.sdk.auth.AbstractAuthenticator;
import com.zenletra.sdk.auth.AuthInfo;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.AuthenticatorResponseUtil;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.face.adapter.IFAAManagerAdapter;
import com.zenletra.sdk.authenticatorservice.face.adapter.IFAAManagerFactoryAdapter;
import com.zenletra.sdk.authenticatorservice.face.adapter.ta.TACommands;
import com.zenletra.sdk.authenticatorservice.face.adapter.ta.TAInterationV1;
import com.zenletra.sdk.authenticatorservice.face.message.Response;
import com.zenletra.sdk.authenticatorservice.message.Result;

import org.ifaa.android.manager.face.IFAAFaceManager;
import org.ifaa.ifaf.OperationHeader;
import org.ifaa.ifaf.message.IFAFMessage;

/**
 * 人脸业务处理
 */
public class FaceAuthenticatorAdapter extends AbstractAuthenticator {

    /**
     * Used both as the name of every worker thread these operations start and as a log tag.
     */
    public static final String THREADNAME = "face_auth_thread";
    private Context mContext;
    private IFAAManagerAdapter ifaaManagerAdapter;
    private IFAAFaceManager ifaaFaceManager;

    public FaceAuthenticatorAdapter() {
        AuthenticatorLOG.faceInfo("IFAAManager FaceAuthenticatorAdapter construct");
    }

    @Override
    public int init(Context context) {
        // Returns 100 unless one of the lookups throws, which gives 111; the support check only
        // decides whether to return early, and both paths give 100.
        int rst = 100;
        // The application context is kept so the adapter outlives the caller's component;
        // sendMessageToTee passes it to the TA layer.
        mContext = context.getApplicationContext();
        try {
            ifaaFaceManager = IFAAManagerFactoryAdapter.getIFAAFaceManager(mContext);
            ifaaManagerAdapter = IFAAManagerAdapter.getInstance(mContext);
            if (ifaaManagerAdapter.isSupportIFAAManager()) {
                return 100;
            }
        } catch (Exception e) {
            rst = 111;
        }
        return rst;
    }

    @Override
    public String getDeviceId() {
        // Like checkUserStatus, getEnabled, getIDList and startSystemEnrollManger, this
        // dereferences ifaaManagerAdapter without a check, so it needs init to have run.
        return ifaaManagerAdapter.getDeviceID();
    }

    @Override
    public void cancel() {
        if (ifaaFaceManager != null) {
            // AuthFace.process also calls this after every attempt, timeouts included, so the face
            // manager stops before the result is used.
            ifaaFaceManager.cancel(0);
        } else {
            AuthenticatorLOG.faceErr("FaceAuthenticatorAdapter is not support cancel func");
        }
    }

    @Override
    public void cancel(Context context) {
        AuthenticatorLOG.faceErr("FaceAuthenticatorAdapter is not support cancel(context) func");
    }

    @Override
    public AuthInfo getAuthInfo() {
        // Authenticator type 4 matches the 4 passed to getEnabled, getIDList and startBIOManager;
        // the model falls back to "" before init.
        return new AuthInfo(4, 100, 2, 20, Build.MODEL, ifaaManagerAdapter != null ? ifaaManagerAdapter.getDeviceModel() : "");
    }

    @Override
    public int checkUserStatus(String token) {
        return ifaaManagerAdapter.getUserStatus(token);
    }

    @Override
    public int getEnabled() {
        return ifaaManagerAdapter.getEnabled(4);
    }

    @Override
    public int[] getIDList() {
        return ifaaManagerAdapter.getIDList(4);
    }

    @Override
    public boolean hasEnrolled() {
        AuthenticatorLOG.faceInfo("ifaa face hasenroll");
        int[] idList = getIDList();
        // A null list and an empty list both count as not enrolled.
        return idList != null && idList.length > 0;
    }

    @Override
    public void startSystemEnrollManger() {
        AuthenticatorLOG.faceInfo("ifaa face startBioManager");
        ifaaManagerAdapter.startBIOManager(4);
    }

    @Override
    public boolean isSupported() {
        // Depends only on the face manager found in init, so it is false before init runs.
        return ifaaFaceManager != null;
    }


    @Override
    @Deprecated
    protected void doRegister(final AuthenticatorMessage message, final AuthenticatorCallback authenticatorCallback) {
        // A separate thread is needed because AuthFace.process blocks for up to 5000 ms; the
        // callback is invoked on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                AuthenticatorResponse response = null;
                // This flag decides whether registration must first pass a face match, or go
                // straight to the TA as in the else branch.
                if (IfaaBaseInfo.useFaceAuthAtReg) {

                    AuthFace auth = new AuthFace();
                    AuthenticatorLOG.debug(THREADNAME, "register start to face authenticate");
                    int result = auth.process(authenticatorCallback);
                    // Only 100 reaches the TA. Any other code, for example 113 after a timeout,
                    // becomes a result bundle of message type 8 carrying that code, with no TA
                    // call.
                    if (result == 100) {
                        response = sendMessageToTee(message, TACommands.COMMAND_REG, 8);
                        AuthenticatorLOG.debug(THREADNAME, "face register response onresult: " + response.getResult());
                        if (authenticatorCallback != null) {
                            authenticatorCallback.onResult(response);
                        }
                    } else {
                        Bundle data = Response.constructResultBundle(8, result);
                        Message msg = new Message();
                        msg.setData(data);
                        response = AuthenticatorResponseUtil.getAuthenticatorResponse(msg);
                        AuthenticatorLOG.debug(THREADNAME, "face register response onresult: " + response.getResult());
                        if (authenticatorCallback != null) {
                            authenticatorCallback.onResult(response);
                        }
                    }
                } else {
                    response = sendMessageToTee(message, TACommands.COMMAND_REG, 8);
                    AuthenticatorLOG.faceInfo("face register response onresult: " + response.getResult());
                    if (authenticatorCallback != null) {
                        authenticatorCallback.onResult(response);
                    }
                }
            }
        }, THREADNAME).start();
    }


    @Override
    @Deprecated
    protected void doAuthenticate(final AuthenticatorMessage message, final AuthenticatorCallback authenticatorCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh AuthFace per operation, so result codes are never shared between
                // concurrent threads.
                AuthFace auth = new AuthFace();
                AuthenticatorLOG.faceInfo("start to face authenticate");
                int result = auth.process(authenticatorCallback);
                if (result == 100) {
                    AuthenticatorResponse response = sendMessageToTee(message, TACommands.COMMAND_AUTH, 9);
                    AuthenticatorLOG.faceInfo("face auth response onresult: " + response.getResult());
                    if (authenticatorCallback != null) {
                        authenticatorCallback.onResult(response);
                    }
                } else {
                    // Message type 9 marks authentication responses, just as 8 marks registration
                    // and 10 deregistration.
                    Bundle data = Response.constructResultBundle(9, result);
                    Message msg = new Message();
                    msg.setData(data);
                    AuthenticatorResponse response = AuthenticatorResponseUtil.getAuthenticatorResponse(msg);
                    AuthenticatorLOG.faceInfo("face auth response onresult: " + response.getResult());
                    if (authenticatorCallback != null) {
                        authenticatorCallback.onResult(response);
                    }
                }
            }
        }, THREADNAME).start();
    }

    @Override
    @Deprecated
    protected void doDeregister(final AuthenticatorMessage message, final AuthenticatorCallback authenticatorCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Deregistration sends COMMAND_DEREG with no face match first.
                AuthenticatorResponse response = sendMessageToTee(message, TACommands.COMMAND_DEREG, 10);
                AuthenticatorLOG.faceInfo("face deregister response onresult: " + response.getResult());
                if (authenticatorCallback != null) {
                    authenticatorCallback.onResult(response);
                }
            }
        }, THREADNAME).start();
    }

    /**
     * Turns the face manager's asynchronous callbacks into one blocking result code: 100 success,
     * 103 failed match, 113 timeout, 102 or 129 passed through, 101 for other errors.
     */
    private class AuthFace {
        private int resultCode;
        public int errCode;

        public AuthFace() {
        }

        public int process(AuthenticatorCallback callback) {
            final ConditionVariable authDone = new ConditionVariable();
            // Closed, so that block below waits until a terminal callback opens it.
            authDone.close();
            // The default stays 101 unless a callback or the timeout changes it; errCode only
            // records raw codes from unlisted errors.
            resultCode = 101;
            errCode = 0;
            if (callback != null) {
                // Reports status 1 to the caller before the face manager is started.
                callback.onStatus(1);
            }

            authenticate(new IFAAFaceManager.AuthenticatorCallback() {
                @Override
                public void onAuthenticationError(final int errorCode) {
                    super.onAuthenticationError(errorCode);
                    AuthenticatorLOG.faceInfo("auth onAuthenticationError: " + errorCode);
                    // 102 and 129 pass through as the result. Any other error, including -1 and -2
                    // from authenticate, becomes 101, with the raw code kept in errCode.
                    if (errorCode == 102 || errorCode == 129) {

                        resultCode = errorCode;

                    } else {
                        resultCode = 101;
                        errCode = errorCode;
                    }
                    if (callback != null) {
                        callback.onStatus(errorCode);
                    }
                    authDone.open();
                }

                @Override
                public void onAuthenticationStatus(final int status) {
                    super.onAuthenticationStatus(status);
                    AuthenticatorLOG.faceInfo("auth onAuthenticationStatus: " + status);
                    if (callback != null) {
                        // Only status 414 is forwarded, as status 4; other progress statuses are
                        // only logged.
                        if (status == 414) {
                            callback.onStatus(4);
                        }
                    }
                }

                @Override
                public void onAuthenticationSucceeded() {
                    super.onAuthenticationSucceeded();
                    AuthenticatorLOG.faceInfo("auth onAuthenticationSucceeded ");
                    if (callback != null) {
                        callback.onStatus(100);
                    }
                    resultCode = 100;
                    authDone.open();
                }

                @Override
                public void onAuthenticationFailed(final int errCode) {
                    super.onAuthenticationFailed(errCode);
                    AuthenticatorLOG.faceInfo("auth onAuthenticationFailed: " + errCode);
                    if (callback != null) {
                        callback.onStatus(103);
                    }
                    // A failed match always yields 103, whatever code the face manager reported.
                    resultCode = 103;
                    authDone.open();
                }
            });
            // Waits at most 5000 ms. If no error, success or failure callback opens the variable
            // in time, the result becomes 113 and that status is also sent to the caller.
            boolean success = authDone.block(5 * 1000);
            if(!success) {
                AuthenticatorLOG.faceInfo("auth timeout ");
                resultCode = 113;
                if (callback != null) {
                    callback.onStatus(resultCode);
                }
            }
            cancel();
            return resultCode;
        }
    }

    public void authenticate(IFAAFaceManager.AuthenticatorCallback callback) {
        // A missing face manager reports error -1 and a throwing call reports -2. Both go through
        // onAuthenticationError, so AuthFace.process wakes at once with 101 instead of waiting for
        // the timeout.
        if (ifaaFaceManager == null) {
            if (callback != null) {
                callback.onAuthenticationError(-1);
            }
            return;
        }
        try {
            ifaaFaceManager.authenticate(0, 0, callback);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onAuthenticationError(-2);
            }
        }
    }

    private AuthenticatorResponse sendMessageToTee(AuthenticatorMessage message, int action, int messageType) {
        AuthenticatorResponse response = null;
        try {
            // The message data is JSON for an IFAFMessage. Its signed identify data is URL-safe
            // Base64, and the decoded bytes are the payload for the TA command.
            String msg = message.getData();
            Gson gson = new Gson();
            IFAFMessage ifafMessage = gson.fromJson(msg, IFAFMessage.class);
            byte[] data = Base64.decode(ifafMessage.getSignedData().getIdentifyData(), Base64.URL_SAFE);
            Result result = TAInterationV1.sendCommandAndData(mContext, action, data);
            // A non-zero status is only logged here; buildResponse maps it to result 101.
            if (result.getStatus() != 0) {
                AuthenticatorLOG.faceErr("TA auth type " + action + " onResult not 0, " + Result.getStatusStringIFAA2(result.getStatus()));
            }
            response = buildResponse(result, ifafMessage.getHeader(), messageType);
        } catch (Throwable e) {
            AuthenticatorLOG.faceInfo(e);
            // Any throwable, such as bad JSON, bad Base64 or a TA failure, becomes status -1 with
            // no header, so the caller still gets a 101 response.
            Result result = new Result(-1, null);
            response = buildResponse(result, null, messageType);
        }

        return response;
    }

    private AuthenticatorResponse buildResponse(Result result, OperationHeader header, int messageType) {
        Bundle data;
        // Status 0 gives result 100, with raw response data built from the device model, the
        // request header and the TA result. Any other status gives 101 and no data.
        if (result.getStatus() == 0) {
            String deviceModel = ifaaManagerAdapter.getDeviceModel();
            String rawMessage = Response.makeResponseData(deviceModel, header, result);
            data = Response.constructResultBundle(messageType, 100, rawMessage);
        } else {
            data = Response.constructResultBundle(messageType, 101);
        }
        // The bundle is wrapped in a Message because AuthenticatorResponseUtil reads the response
        // from a Message's data.
        Message msg = new Message();
        msg.setData(data);
        return AuthenticatorResponseUtil.getAuthenticatorResponse(msg);
    }

}
