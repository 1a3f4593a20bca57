/*
 * Single entry point for the compat commands. It splits a raw command buffer into a SecurityHeader
 * and a body, dispatches on the header's command code to the matching handler, and serialises that
 * handler's SecurityResult into the returned bytes.
 */
package com.zenletra.sdk.authenticatorservice.compat.business;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.common.ta.TACommands;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityHeader;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;

public class IFAATAEntrance {
    private static int MAX_REQUEST_DATA_LEN = 65535 + 1;

    /**
     * Static and synchronized, so commands from all threads run one at a time, including key
     * generation and deletion.
     */
    public static synchronized byte[] processCmd(Context context, byte[] param) {
        SecurityHeader commandHeader = new SecurityHeader(param);

        byte[] reqData = null;
        int headLen = commandHeader.getHeaderTotalLen();

        // The body is copied only when 1 to 65535 bytes follow the header; otherwise reqData stays
        // null. The register, auth, status and deregister handlers reject a null body with
        // 2046820355, while the device-id and version commands do not read it.
        int reqDataLen = param.length - headLen;
        if ((reqDataLen > 0) && (reqDataLen < MAX_REQUEST_DATA_LEN)) {
            reqData = new byte[reqDataLen];
            System.arraycopy(param, headLen, reqData, 0, reqData.length);
        }

        int command = commandHeader.getCommand();
        SecurityResult result = null;

        if (TACommands.COMMAND_GETDEVICEID == command) {// get device id
            IFAADeviceInfo deviceInfo = new IFAADeviceInfo(context);
            result = deviceInfo.getDeviceId();

        } else if (TACommands.COMMAND_GET_TA_VERSION == command) {
            result = IFAAProtocolVersion.getProtocolVersion();

        } else if (TACommands.COMMAND_REG == command) {// register
            IFAARegister register = new IFAARegister(context);
            result = register.doRegister(reqData);

        } else if (TACommands.COMMAND_AUTH == command) {// auth
            IFAAVerify verify = new IFAAVerify(context);
            result = verify.doVerify(reqData);

        } else if (TACommands.COMMAND_GET_USERSTATUS == command) {// status
            IFAACheckStatus checkStatus = new IFAACheckStatus(context);
            result = checkStatus.doCheckStatus(reqData);

        } else if (TACommands.COMMAND_DEREG == command) {// deregister
            IFAAUnregister unregister = new IFAAUnregister(context);
            result = unregister.doUnregister(reqData);

        } else {// not support command
            // Any unlisted command code returns 2046820356.
            return new SecurityResult(2046820356, null).getSecurityResult();
        }

        return result.getSecurityResult();
    }
}
