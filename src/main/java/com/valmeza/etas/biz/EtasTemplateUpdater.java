/*
 * Builds the JSON request that starts a fingerprint template update and reads the server's JSON
 * reply to finish it. templateUpdaInit fills an IfaaServerRequest with a Transaction and an
 * IfaaRequest, taking values from the stored IfaaBaseInfo plus the caller's TEE message, and
 * returns the serialized JSON without sending it. templateUpdaFinish parses the reply, maps seven
 * server codes to their own error codes and sends every other failure to
 * Common.checkIfaaResponseCode. On success it returns the IfaaToken read from
 * IfaaSharedPreferences. templateUpdaInit and that success path both read the IfaaBaseInfo passed
 * to the constructor.
 */
package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.implememt.Common;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.utils.KPI;
import com.valmeza.etas.utils.MyLog;

/**
 * 指纹模板更新业务类
 * 
 */
public class EtasTemplateUpdater {


    //  EtasTemplateUpdater 构造函数 传入 IfaaBaseInfo 是必须的
    private IfaaBaseInfo ifaaBaseInfo;

    // 服务器响应 KPI
    private KPI kpiBizServer = new KPI("kpiBizServer");

    /**
     *
     * @param ifaaBaseInfo 传入
     */
    public EtasTemplateUpdater(IfaaBaseInfo ifaaBaseInfo) {


        // A null argument is only logged and the field stays null, so templateUpdaInit later fails
        // with a NullPointerException at its first read of ifaaBaseInfo.
        if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
            String errMsg = "传入参数错误, ifaaBaseInfo == null";
            MyLog.error(errMsg);
            return;

        }

        this.ifaaBaseInfo = ifaaBaseInfo;

    }

    /**
     * 初始化指纹更新流程
     *
     * @param ifaaMessage 本地通过 TEE 获取的安全信息
     */
    public EtasResult templateUpdaInit( String ifaaMessage) {

        // 准备服务器请求数据 ifaawsRequest
        IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
        // The action string selects the server operation; the server's JSON reply is what
        // templateUpdaFinish expects to receive.
        ifaawsRequest.setAction("request/addtemplateid");
        ifaawsRequest.setVersion(this.ifaaBaseInfo.getRequestVersion());

        // 涉及交易的具体内容
        Transaction transaction = new Transaction();
        // Transaction id, payload and type are copied from IfaaBaseInfo unchanged, so the caller
        // must set them before this call.
        transaction.setId(this.ifaaBaseInfo.getTransactionID());
        transaction.setPayload(this.ifaaBaseInfo.getTransactionPayload());
        transaction.setType(this.ifaaBaseInfo.getTransactionType());

        ifaawsRequest.setTransaction(transaction);

        IfaaRequest ifaa = new IfaaRequest();
        ifaa.setUserid(this.ifaaBaseInfo.getUserID());
        // The app id is derived from the application context rather than the given context, so it
        // is the same for any component of the app.
        ifaa.setAppid(IfaaCommonUtils.getApplicationID(this.ifaaBaseInfo.getContext().getApplicationContext()));
        ifaa.setAuthType(this.ifaaBaseInfo.getAuthType().getValue());
        ifaa.setDeviceid(this.ifaaBaseInfo.getAuthenticator().getDeviceId());
        // The TEE-produced message is passed through as is; this method neither checks it nor
        // handles null.
        ifaa.setMessage(ifaaMessage);
        ifaa.setSupportTemplateUpdater(this.ifaaBaseInfo.getSupportTemplateUpdater());

        ifaawsRequest.setIfaa(ifaa);
        // Serialization happens here, and the debug log below prints the full request, including
        // user id and device id.
        String ifaawsRequestStr = ifaawsRequest.toJson();
        MyLog.debug("更新指位请求 ifaaRequestData is : \n" + ifaawsRequestStr);

        // The result always reports SUCCESS and carries the JSON string as its message; the caller
        // is responsible for sending it.
        return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ifaawsRequestStr);
    }

    /**
     * 结束指纹更新流程
     *
     * @param ifaaMsg 服务器返回数据
     */
    public EtasResult templateUpdaFinish( String ifaaMsg) {
        // 服务器响应 KPI
        MyLog.info(kpiBizServer.end());


        // Logged before the null check, so a null reply logs the text "null".
        MyLog.debug(" 服务器返回数据 ： " + ifaaMsg);
        String errMsg= "";
        // Each branch below either assigns etasResult or returns early, so the final return never
        // gives null.
        EtasResult etasResult =null;
        // 返回数据处理 ifaaServerResponse
        if (ifaaMsg == null) {
            errMsg= "返回数据 info 为空";
            MyLog.error(errMsg);
             etasResult =
                    new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);


        } else {
            // A null here means the reply could not be parsed; that case returns at once with the
            // raw reply in the message.
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse.fromJson(ifaaMsg);
            if (ifaaServerResponse == null) {
                errMsg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + ifaaMsg;
                MyLog.error(errMsg);
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
            } else {
                //ifaa 解析
                IfaaResponse ifaa =ifaaServerResponse.getIfaa();
                if (ifaa == null) {
                    errMsg = "ifaaServerResponse.ifaa == null ";
                    MyLog.error(errMsg);
                     etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errMsg);
                } else {
                    MyLog.debug("ifaa.code = " + ifaa.getCode());

                    // Codes 9, 10, 11, 12, 13, 15 and 18 each map to a matching IFAAErrorCodeEnum
                    // and carry the server's own message. For example, code 13 gives
                    // ERR_SIGNATURE_FAIL.
                    if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, errMsg);
                    } else if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, errMsg);
                    } else if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, errMsg);


                    } else if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, errMsg);


                    } else if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, errMsg);


                    } else if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_KEY_NOT_FOUND.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.DEVICE_KEY_NOT_FOUND, errMsg);


                    } else if (ifaa.getCode() ==
                            Common.IFAA_RESPONSE_CODES.IFAA_ERR_PROTECT_PAYLOAD_NOT_MATCH.getValue()) {
                        errMsg = ifaa.getMessage();
                        MyLog.error(errMsg);
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.PROTECT_PAYLOAD_NOT_MATCH, errMsg);


                    } else if (!Common.checkIfaaResponseCode(ifaa.getCode())) {
                        errMsg = "指位更新失败： " + ifaa.getMessage();
                        MyLog.error(errMsg);
                        // The result carries only the server's message; the prefixed errMsg is
                        // used just for the log.
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, ifaa.getMessage());

                    } else {
                        // 业务申请成功
                        MyLog.debug("指位更新操作 OK");
                        // 获取 IfaaToken
                        IfaaSharedPreferences ifaaSharedPreferences =
                                new IfaaSharedPreferences(this.ifaaBaseInfo);
                        // The token comes from local preferences built from ifaaBaseInfo, not from
                        // the server reply.
                        String ifaaToken = ifaaSharedPreferences.getIfaaToken();
                        etasResult = new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ifaaToken);

                    }
                }

            }
        }

        return etasResult;

    }


}
