package com.valmeza.etas.utils;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;

/**
 * Sends one request to the IFAA server and hands the reply to the callback.
 */
public interface IfaaClient {
    /**
     * IfaaCommonUtils.ifaaClientExcute calls this on a worker thread, so it may block.
     */
    void execute(IfaaRequestBaseInfo ifaaRequestBaseInfo, IfaaHttpCallback ifaaHttpCallback);
}
