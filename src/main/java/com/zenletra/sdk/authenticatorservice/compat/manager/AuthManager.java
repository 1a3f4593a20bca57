/*
 * Runs one pending register, authenticate or deregister request at a time against the TA reached
 * through IFAAManagerFacade. A caller first passes the operation type, JSON request and callback
 * to registerCallback, then calls the matching do method. ifaaAuthProcess parses the request,
 * sends its decoded identify data to the TA, checks the reply and builds the response text. Each
 * path through the do methods ends in ifaaAuthProcessFinish, which clears the cached request
 * before the callback receives an AuthenticatorResponse.
 */
package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerCompat;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAManagerFacade;
import com.zenletra.sdk.authenticatorservice.common.message.Result;
import com.zenletra.sdk.authenticatorservice.common.ta.TACommands;
import com.zenletra.sdk.authenticatorservice.common.ta.TAInterationV1;
import com.zenletra.sdk.authenticatorservice.common.util.IFAADataUtils;

import org.ifaa.ifaf.message.IFAFMessage;

public class AuthManager {

	private IFAAManagerFacade mIFAAManagerFacade;
	private AuthenticatorCallback mAuthCallback;
	private Context mContext;

	private int cacheOpType;
	private String cacheRequest;
	private String TAG = "AuthManager";
	/**
	 * volatile lets the double-checked creation in getInstance(Context) publish a fully built
	 * instance to other threads.
	 */
	private static volatile AuthManager sinstance;

	private AuthManager(Context ctx) {
		mContext = ctx;
		mIFAAManagerFacade = IFAAManagerCompat.getInstance(ctx);
		mAuthCallback = null;
		cacheOpType = 0;
		cacheRequest = null;
	}

	/**
	 * Only the first call's Context is kept; later calls get the existing instance whatever
	 * context they pass.
	 */
	public static AuthManager getInstance(Context ctx) {
		if (sinstance == null) {
			synchronized (AuthManager.class) {
				if (sinstance == null) {
					sinstance = new AuthManager(ctx);
				}
			}
		}
		return sinstance;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public synchronized static AuthManager getInstance() {
		return sinstance;
	}

	/**
	 * A request that arrives while another is pending gets 406 through its own callback only. The
	 * pending request and its callback stay registered.
	 */
	public boolean registerCallback(int opType, String request, AuthenticatorCallback callback) {
		if (this.mAuthCallback != null) {
			// 如果已经存在一次未完成回调，需要返回错误 (406: busy)
			ifaaAuthFinish(opType, 406, "AuthManager is busy", null, callback);
			return false;
		}
		cacheOpType = opType;
		cacheRequest = request;
		mAuthCallback = callback;
		return true;
	}

	public void unRegisterCallback() {
		cacheOpType = 0;
		cacheRequest = null;
		mAuthCallback = null;
	}

	// operation types: 2 = register, 3 = authenticate, 4 = deregister; result 101 = internal error
	public void doRegister() {
		// mAuthCallback is read as an argument before ifaaAuthProcessFinish clears the field, so a
		// type mismatch still reaches the registered caller.
		if (cacheOpType != 2)
			ifaaAuthProcessFinish(cacheOpType, 101,
					"Internal error, operation does not match. expect operation is " + cacheOpType
							+ " current operation is" + 2,
					null, mAuthCallback);
		else
			ifaaAuthProcess(mContext, cacheOpType, cacheRequest, mAuthCallback);
	}

	public void doAuthenticate() {
		if (cacheOpType != 3)
			ifaaAuthProcessFinish(cacheOpType, 101,
					"Internal error, operation does not match. expect operation is " + cacheOpType
							+ " current operation is" + 3,
					null, mAuthCallback);
		else
			ifaaAuthProcess(mContext, cacheOpType, cacheRequest, mAuthCallback);
	}

	public void doUnRegister() {
		if (cacheOpType != 4)
			ifaaAuthProcessFinish(cacheOpType, 101,
					"Internal error, operation does not match. expect operation is " + cacheOpType
							+ " current operation is" + 4,
					null, mAuthCallback);
		else
			ifaaAuthProcess(mContext, cacheOpType, cacheRequest, mAuthCallback);
	}

	/**
	 * Works with nothing registered as well; with a null callback only the log entry is produced.
	 */
	public void doCancel() {
		// 102: cancelled
		ifaaAuthProcessFinish(cacheOpType, 102, null, null, mAuthCallback);
	}

	public void doError(int code, String errorMessage) {
		ifaaAuthProcessFinish(cacheOpType, code, errorMessage, null, mAuthCallback);
	}

	/**
	 * request is the JSON request; its signed identifyData field is URL-safe Base64, and a
	 * malformed request is reported through the callback as 101.
	 */
	private void ifaaAuthProcess(Context ctx, int opType, String request, AuthenticatorCallback callback) {
		IFAFMessage ifaamsg;
		byte[] identifyData;
		try {
			ifaamsg = new Gson().fromJson(request, IFAFMessage.class);
			// Gson parse errors and Base64 decode errors are RuntimeExceptions, so catching that
			// type turns a bad request into result 101.
			identifyData = Base64.decode(ifaamsg.getSignedData().getIdentifyData(), Base64.URL_SAFE);
		} catch (RuntimeException e) {
			ifaaAuthProcessFinish(opType, 101, "Malformed request: " + e.getMessage(), null, callback);
			return;
		}
		
		int cmd = TACommands.COMMAND_AUTH;
		// Only types 2, 3 and 4 map to TA commands; any other type ends with 101 before the TA is
		// contacted.
		switch (opType) {
			case 2:
				cmd = TACommands.COMMAND_REG;
				break;
			case 3:
				cmd = TACommands.COMMAND_AUTH;
				break;
			case 4:
				cmd = TACommands.COMMAND_DEREG;
				break;
			default:
				String errMsg = "Unsupported command " + opType;
				AuthenticatorLOG.error(errMsg);
				ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
				return;
		}

		Result res = TAInterationV1.sendCommandAndData(ctx, mIFAAManagerFacade.getTaCommandHandle(), cmd, identifyData);

		if (res == null) {
			String errMsg = "Failed to send command to TA ";
			AuthenticatorLOG.error(errMsg);
			ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
			return;
		}
		// A non-zero TA status becomes result 101, with the status text from Result as the
		// message.
		if (res.getStatus() != 0) {
			String errMsg = "TA result is " + Result.getStatusStringIFAA2(res.getStatus());
			AuthenticatorLOG.error(errMsg);
			ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
			return;
		}

		// 100: success
		if (cmd == TACommands.COMMAND_DEREG) {
			ifaaAuthProcessFinish(opType, 100, null, null, callback);
			return;
		} else if (cmd == TACommands.COMMAND_REG || cmd == TACommands.COMMAND_AUTH) {
			byte[] resultData = res.getData();
			if (resultData == null) {
				String errMsg = "identifyData is null";
				AuthenticatorLOG.error(errMsg);
				ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
				return;
			}

			// check data format
			if (resultData.length < 32 || resultData.length > 1024) {
				String errMsg = "返回的数据长度不正确 : identifyData.length = " + resultData.length;
				AuthenticatorLOG.error(errMsg);
				ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
				return;
			}

			// first tag is a little-endian uint16: 3 = register response, 7 = auth response
			int firstTag = (resultData[1] & 0xff) << 8;
			firstTag += resultData[0] & 0xff;
			String aaid = mIFAAManagerFacade.getDeviceModel();
			String responseMsg = null;
			if (cmd == TACommands.COMMAND_REG) {
				if (firstTag != 3) {
					String errMsg = "数据格式不正确, firstTag != TAG_REG_RESPONSE";
					AuthenticatorLOG.error(errMsg);
					ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
					return;
				}
				// Only the leading tag is checked here; the response text is built from the device
				// model, the request header and the whole TA Result.
				responseMsg = IFAADataUtils.makeResponseData(aaid, ifaamsg.getHeader(), res);
			} else if (cmd == TACommands.COMMAND_AUTH) {
				if (firstTag != 7) {
					String errMsg = "数据格式不正确, firstTag != TAG_AUTH_RESPONSE";
					ifaaAuthProcessFinish(opType, 101, errMsg, null, callback);
					return;
				}
				responseMsg = IFAADataUtils.makeResponseData(aaid, ifaamsg.getHeader(), res);
			}
			ifaaAuthProcessFinish(opType, 100, null, responseMsg, callback);
			return;
		}
	}

	private void ifaaAuthProcessFinish(int opType, int result, String errMsg, String responseMessage, AuthenticatorCallback callback) {
		// Clearing first means that when onResult runs, the manager already accepts a new
		// registerCallback.
		unRegisterCallback();
		this.ifaaAuthFinish(opType, result, errMsg, responseMessage, callback);
	}

	private void ifaaAuthFinish(int opType, int result, String errMsg, String responseMessage, AuthenticatorCallback callback) {
		AuthenticatorResponse response = new AuthenticatorResponse();
		response.setType(opType);
		response.setResult(result);
		response.setErrorMessage(errMsg);
		response.setData(responseMessage);
		// Every result other than 100 is logged, including the 406 busy reply and the 102 cancel.
		if (result != 100)
			AuthenticatorLOG.error(TAG, errMsg);
		if (callback != null)
			callback.onResult(response);
	}
}
