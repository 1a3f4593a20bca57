package com.zenletra.sdk.authenticatorservice.fingerprint.task;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAFwFactory;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerFacade;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerSystem;
import com.zenletra.sdk.authenticatorservice.common.message.Result;
import com.zenletra.sdk.authenticatorservice.common.ta.TACommands;
import com.zenletra.sdk.authenticatorservice.common.ta.TAInterationV1;
import com.zenletra.sdk.authenticatorservice.common.util.IFAADataUtils;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerAdapter;

import org.ifaa.ifaf.message.IFAFMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a fingerprint request on a worker thread: for register (2) and authenticate (3) a finger
 * scan, then the trusted application's command; deregister (4) goes to the TA at once.
 */
public class FingerpirntTaskManager {
    private static final String TAG = "fp_task";
    /**
     * 30 s written in milliseconds: 30 * 1000 = 30000.
     */
    private static final long SCAN_TIMEOUT_MS = 30 * 1000;
    private static final FingerpirntTaskManager INSTANCE = new FingerpirntTaskManager();

    public static FingerpirntTaskManager getInstance() {
        return INSTANCE;
    }

    public void runAsyncMessage(final Context context, final Bundle bundle, final AuthenticatorCallback callback) {
        // One thread per request. callback.onResult runs exactly once on it, whether process
        // returns or throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This key string must match the one the caller puts in the bundle.
                int op = bundle.getInt("KEY_OPERATIONT_TYPE");
                AuthenticatorResponse response = new AuthenticatorResponse();
                response.setType(op);
                try {
                    process(context, op, bundle.getString("KEY_MESSAGE"), callback, response);
                } catch (Exception e) {
                    AuthenticatorLOG.error(e);
                    // Any exception, a malformed message included, becomes result 101.
                    // String.valueOf turns a null message into "null".
                    response.setResult(101);
                    response.setErrorMessage(String.valueOf(e.getMessage()));
                }
                callback.onResult(response);
            }
        }, TAG).start();
    }

    private void process(Context context, int op, String message, AuthenticatorCallback callback,
                         AuthenticatorResponse response) {
        int cmd;
        if (op == 2) {
            cmd = TACommands.COMMAND_REG;
        } else if (op == 3) {
            cmd = TACommands.COMMAND_AUTH;
        } else if (op == 4) {
            cmd = TACommands.COMMAND_DEREG;
        } else {
            response.setResult(101);
            response.setErrorMessage("Unsupported operation " + op);
            return;
        }
        IFAAFingerprintManagerAdapter fingerprint = IFAAFingerprintManagerAdapter.getInstance(context);
        // Deregister needs no finger, so it skips the scan.
        if (op != 4) {
            int scan = scan(fingerprint, callback);
            // Any scan outcome other than 100 is the result as it stands, and the TA is never
            // called.
            if (scan != 100) {
                response.setResult(scan);
                return;
            }
            // As on the face path, auth type 1 and the current finger set id are recorded before
            // the TA command.
            AuthInfoManager.getInstance().setCurrentAuthType(1);
            AuthInfoManager.getInstance().setCurrentAuthInfo(fingerprint.getFingerprintSetId());
        }
        IFAFMessage request = new Gson().fromJson(message, IFAFMessage.class);
        // The identify data is URL-safe Base64 of the TLV bytes the TA command takes.
        byte[] tlv = Base64.decode(request.getSignedData().getIdentifyData(), Base64.URL_SAFE);
        // Same choice as the face adapter: the framework manager when present, else the compat
        // one.
        IFAAManagerFacade facade = IFAAFwFactory.getIFAAManager(context) != null
                ? IFAAManagerSystem.getInstance(context) : IFAAManagerCompat.getInstance(context);
        Result result = TAInterationV1.sendCommandAndData(context, facade.getTaCommandHandle(), cmd, tlv);
        // Any non-zero TA status is reported as 101, with the status text in the error message.
        if (result.getStatus() != 0) {
            response.setResult(101);
            response.setErrorMessage("TA result is " + Result.getStatusStringIFAA2(result.getStatus()));
            return;
        }
        response.setResult(100);
        // A deregister reply carries no data.
        if (op != 4) {
            response.setData(IFAADataUtils.makeResponseData(facade.getDeviceModel(), request.getHeader(), result));
        }
    }

    /**
     * Waits for a matching finger: 100 matched, 102 cancelled, 129 locked out, 113 timed out,
     * 101 other errors. Each finger that doesn't match is status 103 and the scan goes on.
     */
    private int scan(IFAAFingerprintManagerAdapter fingerprint, final AuthenticatorCallback callback) {
        final CountDownLatch done = new CountDownLatch(1);
        // Starts at 101, so an error code not mapped below leaves 101.
        final int[] result = {101};
        fingerprint.authenticate(new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Only the first ending event counts. A later one, such as the cancel error sent
                // after a success, is dropped.
                if (done.getCount() == 0) {
                    return;
                }
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    result[0] = 102;
                } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                    result[0] = 129;
                } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                    result[0] = 113;
                }
                done.countDown();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that doesn't match only reports status; the latch stays open and
                // scanning goes on.
                callback.onStatus(103);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authResult) {
                if (done.getCount() == 0) {
                    return;
                }
                result[0] = 100;
                callback.onStatus(100);
                done.countDown();
            }
        });
        // Status 1 tells the caller the scan has started.
        callback.onStatus(1);
        try {
            if (!done.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // cancel() delivers a cancel error that sets result to 102. The 113 returned here
                // stands anyway.
                fingerprint.cancel();
                callback.onStatus(113);
                return 113;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The method then returns whatever result holds, 101
            // unless a scan event already finished it.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
