/*
 * Runs a two-leg fingerprint authentication against a business server. start() checks device
 * support, enrollment, the locally stored token and the TEE device id, then posts a request/auth
 * message with this object as the HTTP callback. onCompeleted handles each reply, which is tagged
 * AUTH_GETREQ or AUTH_SENDRESP. A good first reply hands the server's decoded challenge to the
 * authenticator, which reports progress through onStatus and finishes in onResult. On success,
 * onResult posts a response/auth message whose reply comes back to onCompeleted. Outcomes reach
 * the caller through IfaaAuthenticationCallback and, when enabled, the default fingerprint screen.
 */
package com.valmeza.etas.implememt;

import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.IfaaClient;
import com.valmeza.etas.utils.IfaaClientImpl;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.utils.KPI;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.util.CommonUtils;

/**
 * 认证接口
 */

public class IfaaAuthentication extends Thread implements IfaaHttpCallback, AuthenticatorCallback {
	/**
	 * Receives the status, success and error reports from every step. It stays null when the
	 * constructor gets a null base info or callback.
	 */
	private IfaaAuthenticationCallback ifaaAuthenticationCallback = null;
	private IfaaBaseInfo ifaaBaseInfo = null;
	/**
	 * Sends both server messages. It is chosen once in the constructor, falling back to
	 * IfaaClientImpl when null is passed.
	 */
	private IfaaClient ifaaClient = null;
	/**
	 * Holds the Base64 of the last authenticator response. onResult saves it, and onCompeleted
	 * hands it to onTemplateMismatch when the server does not know the finger index.
	 */
	private String ifaaUpdateFingerMessage = null;
	private IfaaSharedPreferences ifaaSharedPreferences = null;  // 本地存储

	/**
	 * Started right before each server send and ended at the top of onCompeleted, so each logged
	 * value covers one round trip.
	 */
	private KPI kpiBizServer = new KPI("kpiBizServer");    // 业务服务请求计时
	/**
	 * Counts no-match statuses (103) since the challenge was handed to the authenticator. onResult
	 * uses it to decide how to report result 101.
	 */
	private int verifyCount = 0;

	/**
	 * @param ifaaBaseInfo               手机设备信息
	 * @param ifaaAuthenticationCallback 认证回调接口
	 * @param ifaaClient                 业务服务
	 */
	public IfaaAuthentication(IfaaBaseInfo ifaaBaseInfo, IfaaAuthenticationCallback ifaaAuthenticationCallback, IfaaClient ifaaClient) {
		// 检查入参
		if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
			// Returning here leaves every reference field except kpiBizServer unset. The object
			// then holds no callback, base info, preferences or client.
			MyLog.error("传入参数错误, ifaaBaseInfo == null");
			return;
		}
		if (IfaaCommonUtils.isNull(ifaaAuthenticationCallback)) {
			MyLog.error("传入参数错误, ifaaAuthenticationCallback == null");
			return;
		}
		// 赋值
		this.ifaaAuthenticationCallback = ifaaAuthenticationCallback;
		this.ifaaBaseInfo = ifaaBaseInfo;
		// Built from the base info. start reads the registration token through it.
		ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);

        // 业务服务
        if (ifaaClient == null) {
			MyLog.debug("用 sdk 自带的 IfaaClientImpl");
			this.ifaaClient = new IfaaClientImpl();
		} else {
			MyLog.debug("用自定义的 IfaaClientImpl");
			this.ifaaClient = ifaaClient;
		}

	}

	/**
	 * Overrides Thread.start without calling super.start(), so no new thread starts and the checks
	 * and first send run on the caller's thread. Each failed check reports one error and stops
	 * before any network call.
	 */
	@Override
	public synchronized void start() {
		MyLog.debug("开始检查注册环境");
		MyLog.debug("开始检查是否支持IFAA");
		// 判断手机是否支持IFAA
		if (!ifaaBaseInfo.getAuthenticator().isSupported()) {
			String errMsg = "当前系统不支持IFAA";
			MyLog.error(errMsg);
			ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, errMsg);
			return;
		}
		MyLog.debug("当前系统支持 IFAA :)");

        MyLog.debug("开始检查当前系统是否有录入指纹");
		// 判断手机是否录入指纹
		if (!ifaaBaseInfo.getAuthenticator().hasEnrolled()) {
			String errMsg = "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面";
			MyLog.error(errMsg);
			ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, errMsg);
			return;
		}

        // 判断本地是否注册
		String ifaaToken = ifaaSharedPreferences.getIfaaToken();
		// A blank token means this device is not registered. onCompeleted writes null here when
		// the server does not know the token, so the next start stops at this check.
		if (CommonUtils.isBlank(ifaaToken)) {
			String errMsg = "本地为未注册状态";
			MyLog.error(errMsg);
			ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, errMsg);
			return;
		}

		// 判断TEE是否正常, 正常返回 deviceId, 异常返回 null
        if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
            String errMsg = "TEE 错误:deviceId == null";
            MyLog.error(errMsg);
            ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, errMsg);
            return;
        }

        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        // Marks the first leg. onResult sends response/auth for the second leg.
        ifaawsRequest.setAction("request/auth");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

        Transaction transaction = new Transaction();
        // The same transaction id, payload and type are repeated in the message that onResult
        // builds.
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaawsRequest.setTransaction(transaction);
        // 构造 Ifaa 部分
        IfaaRequest ifaaRequest = new IfaaRequest();
        ifaaRequest.setVersion(ifaaBaseInfo.getIfaaVersion());
        ifaaRequest.setToken(ifaaToken);
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));

		// -----------认证开始--------------
		// 获取base64后的认证报文
		String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
		// Android Base64.DEFAULT wraps lines and ends with a newline. getBytes uses the platform
		// default charset.
		String authDataBase64 = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);

        ifaaRequest.setMessage(authDataBase64);
        ifaawsRequest.setIfaa(ifaaRequest);

        // 发送认证请求给业务服务器
        String ifaaRequestData = ifaawsRequest.toJson();
        MyLog.debug("认证请求 ifaaRequestData is : \n" + ifaaRequestData);
		// The AUTH_GETREQ tag comes back with the reply in onCompeleted and selects the challenge
		// branch.
		IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData, IfaaCommon.IFAAProcess.AUTH_GETREQ);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());
        kpiBizServer.start("认证请求");
        // This object is the HTTP callback, so the reply arrives in onCompeleted.
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);

	}

	/**
	 * Only delegates to Thread.run, which does nothing without a Runnable target. The flow is
	 * driven by start and the callbacks instead.
	 */
	@Override
	public void run() {
		super.run();
	}

	/**
	 * Handles both server replies, told apart by ifaaProcess. Checks run in this order: HTTP 200,
	 * non-null body, JSON parse, ifaa part present, five error codes that apply to either leg,
	 * then the leg-specific branch.
	 */
	@Override
	public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {

        MyLog.info(kpiBizServer.end());

        // ------------认证结束界面/状态----------
		if (ifaaProcess == IfaaCommon.IFAAProcess.AUTH_SENDRESP) {
			MyLog.debug("认证结束");
			IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_COMPLETED;
			ifaaAuthenticationCallback.onStatus(authStatusCode);
			if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
				FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
			}
		}
		// ---------------------

		MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
		MyLog.debug(ifaaProcess + " 服务器返回status ： " + status);
		// Any other HTTP status, for either leg, becomes NETWORK_ERROR with the raw body as the
		// message.
		if (status == 200) {
			if (info == null) {
				String errMsg = "返回数据 info 为空";
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
				return;
			}
			// 数据转换
			IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(info);
			if (ifaaServerResponse == null) {  // 转换失败
				String errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
				return;
			}
			IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
			if (ifaaResponse == null) {
				String errMsg = "ifaaServerResponse.ifaa == null ";
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
				return;
			}
			MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
			// Each of these codes ends the flow with its own error enum before the leg is
			// examined.
			if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
				String errMsg = ifaaResponse.getMessage();
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
				return;
			} else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
				String errMsg = ifaaResponse.getMessage();
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, errMsg);
				return;
			} else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
				String errMsg = ifaaResponse.getMessage();
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);
				return;
			} else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
				String errMsg = ifaaResponse.getMessage();
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);
				return;
			} else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
				String errMsg = ifaaResponse.getMessage();
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);
				return;
			}

            if (ifaaProcess == IfaaCommon.IFAAProcess.AUTH_GETREQ) {  // case1 : 获取认证请求
				// When Common.checkIfaaResponseCode accepts the code, the message holds the Base64
				// challenge for the authenticator.
				if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {  // 认证数据检查成功
					String ifaaMessageBase64 = ifaaResponse.getMessage();
					MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
					if (ifaaMessageBase64 == null) {
						String errMsg = "ifaaMessageBase64 == null ";
						MyLog.error(errMsg);
						ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
						return;
					}
					// An empty decode result is treated like a missing message.
					String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.DEFAULT));
                    MyLog.debug("ifaaMessage : " + ifaaMessage);
                    if ("".equals(ifaaMessage)) {
						String errMsg = "ifaaMessage == null ";
						MyLog.error(errMsg);
						ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
						return;
					}
					// -----------调用认证----------------
					AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(3, 2);
					// The decoded challenge, together with the user id, transaction type and auth
					// type from the base info, forms the message the authenticator processes.
					authenticatorMessage.setData(ifaaMessage);
					authenticatorMessage.setUserId(ifaaBaseInfo.getUserID());
					authenticatorMessage.setTransType(ifaaBaseInfo.getTransactionType());
					authenticatorMessage.setAuthType(ifaaBaseInfo.getAuthType());
                    // Progress arrives in onStatus and the outcome arrives in onResult.
                    ifaaBaseInfo.getAuthenticator().process(authenticatorMessage, this);  // run this.onResult
					// Clears the no-match count for this attempt.
					verifyCount =0;

				} else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {  // 服务器端无此tokenID (此token对应的userID未注册)
					String errMsg = "服务器端尚未注册，请注册后再发起认证操作 (清空token)";
					MyLog.error(errMsg);
					// 要清空此 ifaaToken
					IfaaSharedPreferences ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);
					// Erasing the stored token makes the next start fail locally with
					// STATUS_NOT_REGISTERED instead of contacting the server.
					ifaaSharedPreferences.saveIfaaToken(null);
					ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, errMsg); // 提示服务器端尚未注册，请注册后再发起认证操作

				} else {  // 服务器端返回错误
					MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
					ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, ifaaResponse.getMessage());
				}
			} else if (ifaaProcess == IfaaCommon.IFAAProcess.AUTH_SENDRESP) {  // case2 : 发送认证响应后，服务器返回验证成功与否状态
				if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {  // A-bizServer 认证成功
					MyLog.debug("bizServer认证成功");
					ifaaAuthenticationCallback.onOK(ifaaServerResponse);
				} else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_WRONG_AUTHDATAINDEX.getValue()) {   // bizServer认证数据中不存在此指位信息
					MyLog.info("此指位服务器端尚未注册，可以做指位更新操作了：");
					ifaaAuthenticationCallback.onTemplateMismatch(ifaaUpdateFingerMessage);
				} else {  // A-bizServer 服务器返回错误信息
					MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
					ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, ifaaResponse.getMessage());
				}
			} else {
				// A tag other than the two auth legs is reported as a client-side error.
				String errMsg = "错误 ： 传入的 ifaaProcess 有误， ifaaProcess = " + ifaaProcess;
				MyLog.error(errMsg);
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, errMsg);
			}

		} else {
			MyLog.error(ifaaProcess + " 错误，错误信息如下 ： \n" + info);
			ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.NETWORK_ERROR, info);
		}
	}

	// AuthenticatorCallback
	@Override
	public void onStatus(int status) {
		// Maps authenticator progress codes: 1 is waiting, 2 is inputting, 103 is no match (also
		// counted in verifyCount) and 100 is success. Any other code is only logged and never
		// forwarded.
		MyLog.debug("认证 status : " + status);
		IfaaCommon.AuthStatusCode authStatusCode;
		if (status == 1) {
			authStatusCode = IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT;
		} else if (status == 2) {
			authStatusCode = IfaaCommon.AuthStatusCode.STATUS_INPUTTING;
		} else if (status == 103) {
			authStatusCode = IfaaCommon.AuthStatusCode.STATUS_NO_MATCH;
			verifyCount++;
		} else if (status == 100) {
			authStatusCode = IfaaCommon.AuthStatusCode.RESULT_SUCCESS;
		} else {
			MyLog.error("未知状态码 ： " + status);
			return ;
		}
		ifaaAuthenticationCallback.onStatus(authStatusCode);
		// The default screen gets the same status when it is enabled.
		if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
			FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
		}
	}

	@Override
	public void onResult(AuthenticatorResponse response) {
		// Every result except 100 ends the attempt with RESULT_COMPLETED and an error. Result 100
		// passes through the mapping below, its else-branch values go unused, and it goes on to
		// build the second-leg message.
		MyLog.debug("认证 AUTH Result : " + response.getResult());
		String errMsg;
		IfaaCommon.IFAAErrorCodeEnum ifaaErrorCode;
		if (response.getResult() == 103) {
			IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_FAIL;
			ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
			ifaaAuthenticationCallback.onStatus(authStatusCode);
			if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
				FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
			}
			errMsg = "系统指纹验证失败";
		} else if (response.getResult() == 102) {
			IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_CANCELED;
			ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
			errMsg = "认证操作已被取消";
			// With the default UI, a cancel that the screen flagged as fallback becomes
			// RESULT_FALLBACK. The flag is then cleared so a later cancel is reported plainly.
			// This branch does not forward the status to the default screen.
			if (ifaaBaseInfo.getUsingDefaultAuthUI() && FingerPrintAuthActivity.getIsfailback()) {
				authStatusCode = IfaaCommon.AuthStatusCode.RESULT_FALLBACK;
				ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
				FingerPrintAuthActivity.setIsfailback(false);
				errMsg = "认证操作已被取消并跳转到其他操作";
			}
			ifaaAuthenticationCallback.onStatus(authStatusCode);
		} else if (response.getResult() == 129) {
			IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK;
			ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
			ifaaAuthenticationCallback.onStatus(authStatusCode);
			if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
				FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
			}
			errMsg = "连续多次校验失败，指纹校验被暂时锁定";
		} else if (response.getResult() == 113) {
			IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_TIMEOUT;
			ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TIMEOUT;
			ifaaAuthenticationCallback.onStatus(authStatusCode);
			if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
				FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
			}
			errMsg = "认证超时";
		} else if (response.getResult() == 405) {
			// Result 405 gets no status update before the completed status below.
			MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
			errMsg = "TEE调用返回空";
			ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
		} else {
			errMsg = "错误 : TEE 认证失败. 错误信息为 " + response.getErrorMessage();
			ifaaErrorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
		}

		if (response.getResult() != 100) { //结束本次认证
			MyLog.error(errMsg);
			IfaaCommon.AuthStatusCode authStatusCode = IfaaCommon.AuthStatusCode.RESULT_COMPLETED;
			ifaaAuthenticationCallback.onStatus(authStatusCode);
			if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
				FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, false);
			}
			// Result 101 after fewer than three misses is reported as a multi-finger problem. For
			// example, two 103 statuses followed by 101 give 2 < 3 and
			// CLIENT_ERROR_MULTI_FP_NOT_SUPPORT. After three misses, the generic TEE error from
			// the else branch is sent.
			if (response.getResult() == 101 && verifyCount < 3) {
				ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR_MULTI_FP_NOT_SUPPORT, "此手机不支持多指位，" +
						" 请用注册的那根手指进行认证");
			} else {
				ifaaAuthenticationCallback.onError(ifaaErrorCode, errMsg);
			}
			return;
		}

		// 发送认证响应给 A-bizServer：
		IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
		ifaawsRequest.setAction("response/auth");
		ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());
		// Transaction 部分
		Transaction transaction = new Transaction();
		transaction.setId(ifaaBaseInfo.getTransactionID());
		transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
		transaction.setType(ifaaBaseInfo.getTransactionType());
		ifaawsRequest.setTransaction(transaction);
		// Ifaa 部分
		IfaaRequest ifaa = new IfaaRequest();
		String responseData = response.getData();
		MyLog.debug("responseData = " + responseData);
		// The authenticator output is Base64-encoded the same way as the first request's data.
		String responseDataBase64 = Base64.encodeToString(responseData.getBytes(), Base64.DEFAULT);
		// Kept for onCompeleted in case the server reports a wrong finger index.
		ifaaUpdateFingerMessage = responseDataBase64;

		// Unlike the first request, this message sets no token or ifaa version.
		ifaa.setUserid(ifaaBaseInfo.getUserID());
		ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext().getApplicationContext()));
		ifaa.setMessage(responseDataBase64);
		ifaawsRequest.setIfaa(ifaa);

        // 发送认证响应给业务服务器
        String ifaaRequestData = ifaawsRequest.toJson();
        MyLog.debug("认证响应 ifaaRequestData is : \n" + ifaaRequestData);

		// The AUTH_SENDRESP tag routes the reply to onCompeleted's success and mismatch branch and
		// triggers its early completed status.
		IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData, IfaaCommon.IFAAProcess.AUTH_SENDRESP);
		ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());
		kpiBizServer.start("认证响应 ");
		IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);
	}


}
