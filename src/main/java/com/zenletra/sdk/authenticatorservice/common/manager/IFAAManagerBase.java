package com.zenletra.sdk.authenticatorservice.common.manager;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.common.message.Result;
import com.zenletra.sdk.authenticatorservice.common.ta.TACommands;
import com.zenletra.sdk.authenticatorservice.common.ta.TAInterationV1;
import com.zenletra.sdk.util.ByteUtils;

/**
 * The TA queries both facades make the same way over their command handle.
 */
abstract class IFAAManagerBase implements IFAAManagerFacade {
    protected final Context mContext;

    IFAAManagerBase(Context context) {
        // Only the application context is held, so a singleton built from an Activity does not
        // keep it alive.
        mContext = context.getApplicationContext();
    }

    @Override
    public String getDeviceID() {
        Result result = TAInterationV1.sendCommand(mContext, getTaCommandHandle(), TACommands.COMMAND_GETDEVICEID);
        // A non-zero status or an empty reply gives null, never an empty string.
        if (result.getStatus() != 0 || result.getData() == null || result.getData().length == 0) {
            return null;
        }
        return new String(result.getData());
    }

    /**
     * The TA answers 1 when the token's user key exists, 0 when not.
     */
    @Override
    public int getUserStatus(String token) {
        Result result = TAInterationV1.sendCommandAndData(mContext, getTaCommandHandle(),
                TACommands.COMMAND_GET_USERSTATUS, token.getBytes());
        if (result.getStatus() != 0 || result.getData() == null || result.getData().length < 4) {
            // 101 is the error code; fewer than 4 bytes cannot hold the int answer.
            return 101;
        }
        // Any answer other than 1 counts as not registered.
        return ByteUtils.toInt(result.getData()) == 1 ? 2 : 0;
    }
}
