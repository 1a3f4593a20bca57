package com.zenletra.sdk.authenticatorservice.face.adapter.ta;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.face.adapter.IFAAManagerAdapter;
import com.zenletra.sdk.authenticatorservice.message.Result;

/**
 * Sends a face command to the IFAA trusted application, after a face match: the matched face is
 * the auth info the TA puts in its answer.
 */
public class TAInterationV1 {
    public static Result sendCommandAndData(Context context, int command, byte[] data) {
        // Only register and authenticate record auth info. Deregister goes straight to the TA.
        if (command == TACommands.COMMAND_REG || command == TACommands.COMMAND_AUTH) {
            AuthInfoManager.getInstance().setCurrentAuthType(4);
            // Auth type 4 with the first enrolled face id as decimal text. The list must not be
            // empty here, or indexing it throws.
            AuthInfoManager.getInstance().setCurrentAuthInfo(
                    String.valueOf(IFAAManagerAdapter.getInstance(context).getIDList(4)[0]).getBytes());
        }
        com.zenletra.sdk.authenticatorservice.common.message.Result result =
                com.zenletra.sdk.authenticatorservice.common.ta.TAInterationV1.sendCommandAndData(context,
                        IFAAManagerAdapter.getInstance(context).getFacade().getTaCommandHandle(), command, data);
        // The common result is rewrapped in the face path's Result type.
        return new Result(result.getStatus(), result.getData());
    }
}
