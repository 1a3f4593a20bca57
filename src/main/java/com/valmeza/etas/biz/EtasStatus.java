/*
 * Builds and interprets the status query of the IFAA authentication flow on the client.
 * checkStatusInit assembles the request JSON the app sends to the server. When the platform
 * IFAAManager cannot serve the configured auth type and local keys are missing, it also attaches a
 * Base64 key-exchange sync request. parseResult then maps the server reply's code to an EtasResult
 * and imports any keys delivered in its sync response; checkSyncResponse performs the same imports
 * from a sync payload and token passed in directly. The sync flags and the EtasMasterSecret are
 * instance state written by checkStatusInit and read by those two methods, so the same instance
 * must run checkStatusInit before handling the matching reply. checkLocalStatus checks a token
 * against the local authenticator and keeps or clears the stored token.
 */
package com.valmeza.etas.biz;

import android.os.Build;
import android.util.Base64;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.implememt.Common;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.KeyExchange;
import com.valmeza.etas.model.json.SessionKey;
import com.valmeza.etas.model.json.SyncRequest;
import com.valmeza.etas.model.json.SyncResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.authenticatorservice.common.manager.IFAAFwFactory;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasContextManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasMasterSecret;
import com.zenletra.sdk.authenticatorservice.compat.manager.PwdHandleManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.CommonUtils;
import com.zenletra.sdk.util.StringUtils;

import org.ifaa.android.manager.IFAAManager;

public class EtasStatus {


    /**
     * Caller-supplied configuration (context, authenticator, auth type, user and transaction
     * data). Every public method dereferences it, so it must be set by the constructor before any
     * call.
     */
    private IfaaBaseInfo ifaaBaseInfo = null;

    /**
     * Per-configuration storage of the registration token; built from ifaaBaseInfo in the
     * constructor, and cleared (saved as null) whenever a status check says the token is no longer
     * usable.
     */
    private IfaaSharedPreferences ifaaSharedPreferences = null;

    /**
     * Holds the client side of the key exchange created in checkStatusInit. parseResult and
     * checkSyncResponse call calSession on this same object with the server's KeyExchange, so the
     * decrypting instance must be the one that produced the request.
     */
    private EtasMasterSecret masterSecret = null;

    /**
     * True when checkStatusInit found the device key or the hardware key missing on the
     * compatibility path; makes response handling require and import the hardware key.
     */
    private boolean isSyncDevice = false;
    /**
     * True when checkStatusInit found no stored token or no user key entry for it on the
     * compatibility path; makes response handling require and import the user key and auth info.
     */
    private boolean isSyncUser = false;

    /**
     * Only warns when ETASManager has not been initialised and carries on. A null ifaaBaseInfo
     * leaves both fields null, so later calls on that instance would fail when they dereference
     * them.
     */
    public EtasStatus(IfaaBaseInfo ifaaBaseInfo) {

        if (!ETASManager.isInit){
            MyLog.error("请在Application中调用ETASManager.IFAAInit(context);进行IFAA初始化，否则将会出现不可预测的异常");
        }
        if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }

        this.ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);

        this.ifaaBaseInfo = ifaaBaseInfo;

    }

    public EtasResult checkStatusInit() {

        // Assigned in the token check at the end; every other exit returns directly.
        EtasResult result = null;

        // 查询设备 ID
        String deviceId =ifaaBaseInfo.getAuthenticator().getDeviceId();
        // Without a device id the request cannot name the device, so the method stops before
        // touching any sync state; the flags and masterSecret then keep the values of any earlier
        // call.
        if (CommonUtils.isBlank(deviceId)) {
            String error = "TEE 错误:deviceId == null";
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR, error);
        }

        // May be null when nothing has been stored yet; both the compatibility check and the final
        // status check treat null as "not registered".
        String token = ifaaSharedPreferences.getIfaaToken();

        // 生成查询需要发送的数据
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        ifaawsRequest.setAction("request/cap");
        ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());


        // The ifaa block carries version, auth type value, device id, user id and the application
        // id derived from the context.
        IfaaRequest ifaa = new IfaaRequest();
        ifaa.setVersion(ifaaBaseInfo.getIfaaVersion());
        ifaa.setAuthType(ifaaBaseInfo.getAuthType().getValue());
        ifaa.setDeviceid(ifaaBaseInfo.getAuthenticator().getDeviceId());
        ifaa.setUserid(ifaaBaseInfo.getUserID());
        ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo.getContext()));


        // The authenticator data is turned into bytes with the platform default charset and
        // Base64-encoded with DEFAULT flags, which on Android inserts line breaks every 76
        // characters and ends with a newline.
        String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
        String authDataBase64 = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);
        ifaa.setMessage(authDataBase64);
        ifaawsRequest.setIfaa(ifaa);

        // Transaction id, payload and type are copied unchanged from ifaaBaseInfo so the server
        // can tie the query to the caller's transaction.
        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());

        ifaawsRequest.setTransaction(transaction);


        // Reset on every call so parseResult and checkSyncResponse never act on flags or a key
        // exchange left over from an earlier query on this instance.
        isSyncUser = false ;
        isSyncDevice = false;
        masterSecret = null;

        boolean isCompatAuthenticator = false;

        //直接判断当前的生物类型是否支持，如果支持则直接进行该生物类型的逻辑，不支持就启用兼容处理
        IFAAManager ifaaManager = IFAAFwFactory.getIFAAManager(ifaaBaseInfo.getContext());
        // No platform manager means the compatibility authenticator is used regardless of auth
        // type.
        if (ifaaManager == null){
            isCompatAuthenticator = true;
        }else{
            int supportTypes = ifaaManager.getSupportBIOTypes(ifaaBaseInfo.getContext());
            //按位比较,判断当前是否支持
            int authType = ifaaBaseInfo.getAuthType().getValue();
            // The supported types are a bit mask tested against the auth type value. For example,
            // a mask of 3 with auth type 4 gives 3 & 4 = 0, so the compatibility path is chosen;
            // auth type 2 gives 3 & 2 = 2 and the platform path is kept.
            if((supportTypes & authType) == 0){
                isCompatAuthenticator = true;
            }
        }


        MyLog.debug("查询状态 isCompatAuthenticator: "+isCompatAuthenticator);


        // Only the compatibility path inspects local keys and may attach a sync request; on the
        // platform path both flags stay false and masterSecret stays null.
        if (isCompatAuthenticator){

            // 同步用户和 设备密钥
            if (StringUtils.isEmpty(token)) {
                isSyncUser = true;
            } else {
                // The user key entry is looked up by the token's bytes, the same key under which
                // parseResult and checkSyncResponse later import the user key pair.
                boolean isUserKeyExist = UserManager.isKeyEntry(token.getBytes());
                MyLog.debug("查询状态 isSyncUser: "+isUserKeyExist);
                if (!isUserKeyExist) {
                    isSyncUser = true;
                }
            }

            // The shared EtasContextManager singleton is given the context before the
            // DeviceManager key queries run.
            EtasContextManager.getInstance().setContext(ifaaBaseInfo.getContext());
            boolean isDeviceKeyExist = DeviceManager.isDeviceKeyExist();
            boolean isHwKeyExist = DeviceManager.isHwKeyExist();
            // Either key missing is enough to request a device sync; the hardware key is then
            // delivered and imported along with the device key.
            if (!isDeviceKeyExist || !isHwKeyExist) {
                isSyncDevice = true;
            }

            MyLog.debug("查询状态 isDeviceKeyExist: "+isDeviceKeyExist);
            MyLog.debug("查询状态 isHwKeyExist: "+isHwKeyExist);

            // A key exchange is created only when something must be synced; the server is expected
            // to answer with an encrypted syncResponse keyed to it.
            if (isSyncUser || isSyncDevice) {
                masterSecret = new EtasMasterSecret();


                KeyExchange keyExchange = masterSecret.createKeyExchange();


                SyncRequest request = new SyncRequest();
                request.setSyncDevice(isSyncDevice);
                request.setKeyExchange(keyExchange);

                int[] cipherSuites = null;
                // On API 23 (M) and later the request offers two suites with ECDSA listed first;
                // older releases offer only the RSA suite.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cipherSuites = new int[2];
                    cipherSuites[0] = IfaaCommon.EtasCipherSuite.ECDSA_AES256_SHA256.getValue();
                    cipherSuites[1] = IfaaCommon.EtasCipherSuite.RSA_AES256_SHA256.getValue();
                } else {
                    cipherSuites = new int[1];
                    cipherSuites[0] = IfaaCommon.EtasCipherSuite.RSA_AES256_SHA256.getValue();
                }

                request.setCipherSuites(cipherSuites);

                // The sync request is serialized to JSON, then Base64-encoded with DEFAULT flags
                // and placed in the outer request's syncRequest field.
                String syncJson = GsonUtil.getAllJson().toJson(request);

                String syncRequestBase64 = Base64.encodeToString(syncJson.getBytes(), Base64.DEFAULT);

                ifaawsRequest.setSyncRequest(syncRequestBase64);
            }

        }


        // This JSON is the payload of every non-error result returned below; the caller is
        // expected to send it to the server and pass the reply to parseResult.
        String ifaaRequestData = ifaawsRequest.toJson();

        MyLog.debug("查询状态 ifaaRequestData is : \n" + ifaaRequestData);


        // Only a null token skips the authenticator check; an empty stored token is still passed
        // to checkUserStatus.
        if (token != null) {
            int status = ifaaBaseInfo.getAuthenticator().checkUserStatus(token);
            // Status 2 is the same value checkLocalStatus treats as registered; the result code
            // becomes STATUS_REGISTERED but still carries the request JSON.
            if (2 == status) {
                result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_REGISTERED, ifaaRequestData);
            } else {
                //清除本地无效 token
                ifaaSharedPreferences.saveIfaaToken(null);
                result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ifaaRequestData);
            }
        } else {
            result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ifaaRequestData);
        }


        return result;

    }




    /**
     * Interprets the server's reply to the checkStatusInit request on the same instance, relying
     * on its isSyncUser, isSyncDevice and masterSecret. Returns an error result for unparsable
     * replies and for known error codes. Token-not-found may first import device and hardware
     * keys, and a success may import user, device, hardware and password-handle data before
     * returning the token.
     */
    public EtasResult parseResult(String msg) {

        MyLog.debug("parseResult msg = " + msg);

        EtasResult result = null;

        // A reply that does not parse returns SERVER_ERROR with the raw message included, so the
        // caller can see what the server sent.
        IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(msg);

        if (ifaaServerResponse == null) {
            String error = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + msg;
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
        }

        IfaaResponse ifaa = ifaaServerResponse.getIfaa();
        if (ifaa == null) {
            String error = "ifaaServerResponse.ifaa == null ";
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
        }

        MyLog.debug("ifaa.code = " + ifaa.getCode());

        // The seven specific rejection codes are checked before the generic checkIfaaResponseCode
        // test, so each maps to its own result code and carries the server's message instead of
        // falling into the not-registered branch below.
        if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, error);
        } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, error);
        } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, error);
        } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, error);
        } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, error);
        } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, error);
        } else if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()) {
            String error = ifaa.getMessage();
            MyLog.error(error);
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, error);
        } else if (!Common.checkIfaaResponseCode(ifaa.getCode())) {
            String error_message = ifaa.getMessage();
            MyLog.error("错误，错误信息为 ： " + error_message);

            if (ifaa.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {

                // If checkStatusInit asked for a device sync, a token-not-found reply must still
                // deliver the device keys; an empty syncResponse is then a server error, not an
                // unregistered status.
                if (isSyncDevice && StringUtils.isEmpty(ifaaServerResponse.getSyncResponse())){
                    error_message = "system error,syncResponse is null.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }


                // A present syncResponse is processed even when only a user sync was requested;
                // here it must carry the device key in encIfaaKey and the hardware key in
                // encHwkey.
                if (StringUtils.isNotEmpty(ifaaServerResponse.getSyncResponse())) {


                    String syncResponseJson = new String(Base64.decode(
                            ifaaServerResponse.getSyncResponse(), Base64.DEFAULT));

                    SyncResponse syncResponse =
                            GsonUtil.getAllJson().fromJson(syncResponseJson, SyncResponse.class);

                    // The sync response is Base64-decoded and parsed with GsonUtil. A missing
                    // object or either empty field aborts before any key is imported.
                    if (syncResponse == null || StringUtils.isEmpty(syncResponse.getEncIfaaKey())
                            ||StringUtils.isEmpty(syncResponse.getEncHwkey())) {
                        error_message = "system error,synchronous response parameter is empty.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }

                    // The server's KeyExchange needs both its random value and master IV before a
                    // session key can be derived; each missing piece yields its own SERVER_ERROR
                    // message.
                    KeyExchange resultKeyExchange = syncResponse.getKeyExchange();
                    if (resultKeyExchange == null) {
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "keyExchange is null");
                    } else if (resultKeyExchange.getRandom() == null) {
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server Random is null");
                    } else if (resultKeyExchange.getMasterIv() == null) {
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server iv is null");
                    }

                    SessionKey sessionKey = null;
                    try {

                        // The session key comes from combining the server's KeyExchange with the
                        // secret created in checkStatusInit. Any exception's message is returned
                        // as the SERVER_ERROR text.
                        sessionKey = masterSecret.calSession(resultKeyExchange);

                    } catch (Exception e) {
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, e.getMessage());
                    }

                    // On this branch the key in encIfaaKey is imported as the device key. A null
                    // or empty decryption result counts as failure and stops before the hardware
                    // key.
                    byte[] deviceKeyEncSyncResponse = Base64.decode(syncResponse.getEncIfaaKey(), Base64.DEFAULT);
                    byte[] deviceKey = masterSecret.decryptData(sessionKey, deviceKeyEncSyncResponse);
                    if (deviceKey == null || deviceKey.length < 1) {
                        error_message = "system error,decrypt device key failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }
                    boolean result_device = DeviceManager.importDeviceKey(deviceKey);
                    if (!result_device) {
                        error_message = "system error,import device key failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }


                    // The hardware key is handled after the device key. A failure here returns
                    // without undoing the device key already imported.
                    byte[] hwKeyEncSyncResponse = Base64.decode(syncResponse.getEncHwkey(), Base64.DEFAULT);
                    byte[] hwKey = masterSecret.decryptData(sessionKey, hwKeyEncSyncResponse);
                    if (hwKey == null || hwKey.length < 1) {
                        error_message = "system error,decrypt hardware key failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);

                    }
                    boolean result_hw = DeviceManager.importHwKey(hwKey);
                    if (!result_hw) {
                        error_message = "system error,import hardware key  failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }
                }

                // Even after successful key imports the account itself is still unregistered, so
                // the result reports STATUS_NOT_REGISTERED and the stored token is cleared.
                error_message = "您的设备尚未注册 :(";
                result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, error_message);

                ifaaSharedPreferences.saveIfaaToken(null);

            } else {
                // Other rejected codes keep the stored token and pass the server's message
                // through.
                result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, error_message);
            }
        } else {

            // An accepted reply must carry the registration token; it becomes the result data and
            // the key under which the user key pair is imported.
            String token = ifaa.getToken();
            if (CommonUtils.isBlank(token)) {
                String error = "token 字段为空，参数异常";
                MyLog.error(error);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error);
            }
            // When either sync was requested, the reply must include a syncResponse with
            // encIfaaKey and encAuthInfo; encHwkey is needed only when a device sync was
            // requested.
            if (isSyncUser | isSyncDevice) {

                if (StringUtils.isEmpty(ifaaServerResponse.getSyncResponse())) {
                    String error_message = "system error,syncResponse is null.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }

                String syncResponseJson = new String(Base64.decode(
                        ifaaServerResponse.getSyncResponse(), Base64.DEFAULT));


                SyncResponse syncResponse =
                        GsonUtil.getAllJson().fromJson(syncResponseJson, SyncResponse.class);

                if (syncResponse == null || StringUtils.isEmpty(syncResponse.getEncIfaaKey())
                        || StringUtils.isEmpty(syncResponse.getEncAuthInfo())) {
                    String error_message = "system error,synchronous response parameter is empty.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }

                KeyExchange resultKeyExchange = syncResponse.getKeyExchange();
                if (resultKeyExchange == null) {
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "keyExchange is null");
                } else if (resultKeyExchange.getRandom() == null) {
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server Random is null");
                } else if (resultKeyExchange.getMasterIv() == null) {
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server iv is null");
                }

                // The session key is derived the same way as in the token-not-found branch, using
                // masterSecret from checkStatusInit.
                SessionKey sessionKey = null;

                try {

                    sessionKey = masterSecret.calSession(resultKeyExchange);

                } catch (Exception e) {
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, e.getMessage());
                }


                // Both the user key and the auth info are decrypted and checked before anything is
                // imported, so a bad payload fails without changing local keys.
                byte[] userKeyEncSyncResponse = Base64.decode(syncResponse.getEncIfaaKey(), Base64.DEFAULT);
                byte[] userKey = masterSecret.decryptData(sessionKey, userKeyEncSyncResponse);
                if (userKey == null || userKey.length < 1) {
                    String error_message = "system error,decrypt user key failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }

                byte[] authInfoEncSyncResponse = Base64.decode(syncResponse.getEncAuthInfo(), Base64.DEFAULT);
                byte[] authInfo = masterSecret.decryptData(sessionKey, authInfoEncSyncResponse);
                if (authInfo == null || authInfo.length < 1) {
                    String error_message = "system error,decrypt authInfo failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }

                // The hardware key is imported first and only for a device sync; a missing
                // encHwkey is reported separately from a failed decryption.
                if (isSyncDevice) {
                    if (StringUtils.isEmpty(syncResponse.getEncHwkey())) {
                        String error_message = "system error,synchronous hwKey is empty.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }
                    byte[] hwkeyEncSyncResponse = Base64.decode(syncResponse.getEncHwkey(), Base64.DEFAULT);
                    byte[] hwKey = masterSecret.decryptData(sessionKey, hwkeyEncSyncResponse);
                    if (hwKey == null || hwKey.length < 1) {
                        String error_message = "system error,decrypt hardware key failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }
                    boolean result_hw = DeviceManager.importHwKey(hwKey);
                    if (!result_hw) {
                        String error_message = "system error,import hardware key failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }
                }


                // The same decrypted userKey bytes are imported as the device key and then as the
                // user key pair under the token's bytes. A later failure returns without undoing
                // the earlier imports.
                boolean result_device = DeviceManager.importDeviceKey(userKey);
                if (!result_device) {
                    String error_message = "system error,import device key failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }

                boolean result_user = UserManager.importKeyPair(token.getBytes(), userKey);
                if (!result_user) {
                    String error_message = "system error,import user key failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }


                // The decrypted auth info is imported only for PIN or gesture auth types, through
                // a PwdHandleManager built for that type, transaction type and user id; other
                // types decrypt it but never store it.
                if (ifaaBaseInfo.getAuthType().getValue() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue() ||
                        ifaaBaseInfo.getAuthType().getValue() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue()) {
                    PwdHandleManager pwdHandleManager = new PwdHandleManager(ifaaBaseInfo.getContext(),
                            ifaaBaseInfo.getAuthType().getValue(), ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());
                    boolean result_password = pwdHandleManager.importHandle(authInfo);
                    if (!result_password) {
                        String error_message = "system error,import authInfo failed.";
                        MyLog.error(error_message);
                        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                    }
                }

            }
            // 服务器返回已经注册
            MyLog.debug("账号服务器已经注册，注册的 TOKEN 为 ： " + token);
            // Success returns the token as the result data. Storing it is left to the caller, for
            // example through checkLocalStatus, which saves it on status 2.
            result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, token);

        }

        return result;
    }


    /**
     * Imports sync keys from a Base64 syncResponse and token supplied directly, using the flags
     * and masterSecret from this instance's checkStatusInit. With no sync flag set it does
     * nothing. Returns null when every import succeeds or nothing was needed; only failures
     * produce an EtasResult.
     */
    public EtasResult checkSyncResponse(String syncResponse,String token){

        if (isSyncDevice && !StringUtils.isEmpty(syncResponse)) {
            // A missing or empty syncResponse skips this block and fails at the empty check
            // further down.
            String syncResponseJson = new String(Base64.decode(
                    syncResponse, Base64.DEFAULT));

            // This first block handles the device sync alone: the key in encIfaaKey is imported as
            // the device key and encHwkey as the hardware key, in that order.
            SyncResponse syncResponse_hw =
                    GsonUtil.getAllJson().fromJson(syncResponseJson, SyncResponse.class);

            if (syncResponse_hw == null || StringUtils.isEmpty(syncResponse_hw.getEncIfaaKey())
                    ||StringUtils.isEmpty(syncResponse_hw.getEncHwkey())) {
                String error_message = "system error,synchronous response parameter is empty.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }

            KeyExchange resultKeyExchange = syncResponse_hw.getKeyExchange();
            if (resultKeyExchange == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "keyExchange is null");
            } else if (resultKeyExchange.getRandom() == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server Random is null");
            } else if (resultKeyExchange.getMasterIv() == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server iv is null");
            }

            SessionKey sessionKey = null;
            try {

                sessionKey = masterSecret.calSession(resultKeyExchange);

            } catch (Exception e) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, e.getMessage());
            }

            byte[] deviceKeyEncSyncResponse = Base64.decode(syncResponse_hw.getEncIfaaKey(), Base64.DEFAULT);
            byte[] deviceKey = masterSecret.decryptData(sessionKey, deviceKeyEncSyncResponse);
            if (deviceKey == null || deviceKey.length < 1) {
                String error_message = "system error,decrypt device key failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }
            boolean result_device = DeviceManager.importDeviceKey(deviceKey);
            if (!result_device) {
                String error_message = "system error,import device key failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }


            byte[] hwKeyEncSyncResponse = Base64.decode(syncResponse_hw.getEncHwkey(), Base64.DEFAULT);
            byte[] hwKey = masterSecret.decryptData(sessionKey, hwKeyEncSyncResponse);
            if (hwKey == null || hwKey.length < 1) {
                String error_message = "system error,decrypt hardware key failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);

            }
            boolean result_hw = DeviceManager.importHwKey(hwKey);
            if (!result_hw) {
                String error_message = "system error,import hardware key  failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }
        }


        // When a sync was requested the payload is parsed again, and this second pass also needs
        // encAuthInfo. With isSyncDevice set, the hardware and device key imports from the first
        // block run a second time here.
        if (isSyncUser | isSyncDevice) {


            // An empty payload fails here whether or not the device block above was skipped.
            if (StringUtils.isEmpty(syncResponse)){
                String error_message = "system error,syncResponse is null.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }



            String syncResponseJson = new String(Base64.decode(
                    syncResponse, Base64.DEFAULT));


            SyncResponse syncResponse_user =
                    GsonUtil.getAllJson().fromJson(syncResponseJson, SyncResponse.class);

            if (syncResponse_user == null || StringUtils.isEmpty(syncResponse_user.getEncIfaaKey())
                    || StringUtils.isEmpty(syncResponse_user.getEncAuthInfo())) {
                String error_message = "system error,synchronous response parameter is empty.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }

            KeyExchange resultKeyExchange = syncResponse_user.getKeyExchange();
            if (resultKeyExchange == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "keyExchange is null");
            } else if (resultKeyExchange.getRandom() == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server Random is null");
            } else if (resultKeyExchange.getMasterIv() == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "server iv is null");
            }

            SessionKey sessionKey = null;

            try {

                sessionKey = masterSecret.calSession(resultKeyExchange);

            } catch (Exception e) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, e.getMessage());
            }


            // User key and auth info are both decrypted and checked before the first import.
            byte[] userKeyEncSyncResponse = Base64.decode(syncResponse_user.getEncIfaaKey(), Base64.DEFAULT);
            byte[] userKey = masterSecret.decryptData(sessionKey, userKeyEncSyncResponse);
            if (userKey == null || userKey.length < 1) {
                String error_message = "system error,decrypt user key failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }

            byte[] authInfoEncSyncResponse = Base64.decode(syncResponse_user.getEncAuthInfo(), Base64.DEFAULT);
            byte[] authInfo = masterSecret.decryptData(sessionKey, authInfoEncSyncResponse);
            if (authInfo == null || authInfo.length < 1) {
                String error_message = "system error,decrypt authInfo failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }

            // As in parseResult, the hardware key is required and imported only for a device sync,
            // before the device and user keys.
            if (isSyncDevice) {
                if (StringUtils.isEmpty(syncResponse_user.getEncHwkey())){
                    String error_message = "system error,synchronous hwKey is empty.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }
                byte[] hwkeyEncSyncResponse = Base64.decode(syncResponse_user.getEncHwkey(), Base64.DEFAULT);
                byte[] hwKey = masterSecret.decryptData(sessionKey, hwkeyEncSyncResponse);
                if (hwKey == null || hwKey.length < 1) {
                    String error_message = "system error,decrypt hardware key failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }
                boolean result_hw = DeviceManager.importHwKey(hwKey);
                if (!result_hw) {
                    String error_message = "system error,import hardware key failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }
            }


            // The user key bytes also serve as the device key. The token must be non-null here,
            // since its bytes name the imported user key pair.
            boolean result_device = DeviceManager.importDeviceKey(userKey);
            if (!result_device) {
                String error_message = "system error,import device key failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }

            boolean result_user = UserManager.importKeyPair(token.getBytes(), userKey);
            if (!result_user) {
                String error_message = "system error,import user key failed.";
                MyLog.error(error_message);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
            }


            // Auth info is stored only for PIN and gesture types, the same rule parseResult
            // applies.
            if (ifaaBaseInfo.getAuthType().getValue() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue() ||
                    ifaaBaseInfo.getAuthType().getValue() == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue()) {
                PwdHandleManager pwdHandleManager = new PwdHandleManager(ifaaBaseInfo.getContext(),
                        ifaaBaseInfo.getAuthType().getValue(), ifaaBaseInfo.getTransactionType(), ifaaBaseInfo.getUserID());
                boolean result_password = pwdHandleManager.importHandle(authInfo);
                if (!result_password) {
                    String error_message = "system error,import authInfo failed.";
                    MyLog.error(error_message);
                    return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, error_message);
                }
            }

        }

        // Null signals that no error occurred; callers must treat a null result as success.
        return null;
    }




    //查询本地状态
    public EtasResult checkLocalStatus(String token) {

        // Maps the authenticator's status code for the token to an EtasResult and decides whether
        // the stored token survives. Status 2 saves the token and returns it as SUCCESS data; 1 or
        // -1 give STATUS_DELETED; 0 gives STATUS_NOT_REGISTERED; anything else gives CLIENT_ERROR.
        EtasResult result = null;

        MyLog.debug("开始检查本地注册状态：token = " + token);

        // The token is passed as given; a null or empty token is handed straight to
        // checkUserStatus.
        int  status =ifaaBaseInfo.getAuthenticator().checkUserStatus(token);

        MyLog.debug("本地注册状态： status = " + status);


        // Saving here is what persists a token returned by parseResult, so the next
        // checkStatusInit finds it.
        if (2 == status) {
            ifaaSharedPreferences.saveIfaaToken(token);
            String info = "账号本地已经注册，注册的 TOKEN 为 ： " + token;
            MyLog.info(info);
            result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, token);
        } else if (1 == status || -1 == status) {
            String error = "本地" + ifaaBaseInfo.getAuthType().getName() + "已经注册，但是注册的" + ifaaBaseInfo.getAuthType().getName() +
                    "数据已经被删除";
            MyLog.info(error);
            result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_DELETED, error);
        } else  if (0 == status){
            String error = "本地" + ifaaBaseInfo.getAuthType().getName() + "尚未注册";
            MyLog.info(error);
            result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, error);
        } else {
            String error = "错误 ： 本地注册状态异常";
            result = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, error);
        }


        // The kept statuses are exactly those mapped to SUCCESS or STATUS_DELETED above; status 0
        // and any unexpected value clear the stored token.
        if (status == 2 || status == 1 || status == -1) {
            // 保留本地的 token
        } else {
            MyLog.info("清除本地保存的 token 信息, token = " + token);
            //清除本地 token
            ifaaSharedPreferences.saveIfaaToken(null);
        }
        return result;
    }


}
