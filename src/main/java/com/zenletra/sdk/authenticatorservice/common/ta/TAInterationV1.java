/*
 * Builds the byte requests sent to a command handle and decodes its replies. getHeader packs a
 * constant field, the SHA-1 hash of the app's signing certificate and the package name into
 * length-prefixed fields. sendCommand appends the command code to that header, and
 * sendCommandAndData appends the command code plus a length-prefixed payload. Both pass the bytes
 * to TACommandHandle.invokeCmd and hand the reply to buildResult. No state is kept between calls,
 * so the header is rebuilt on every request.
 */
package com.zenletra.sdk.authenticatorservice.common.ta;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.common.message.Result;
import com.zenletra.sdk.authenticatorservice.common.util.PackageUtils;
import com.zenletra.sdk.util.ByteUtils;

public class TAInterationV1 {
    /**
     * The layout is a 4-byte constant 1, a 4-byte hash length, the hash, a 4-byte name length,
     * then the name bytes in the platform default charset. With a 20-byte SHA-1 and a 5-byte name
     * such as "com.a", the array is 4+4+20+4+5 = 37 bytes. Any exception from the hash lookup or
     * copying returns null.
     */
    public static byte[] getHeader(Context context) {
        try {
            byte[] packageSign = PackageUtils.getApkKeyHashBytes(context, context
                    .getPackageName());
            byte[] packageName = context.getPackageName().getBytes();
            int packageSignLength = packageSign.length;
            int packageNameLength = packageName.length;
            byte[] param = new byte[4 + 4 + packageSignLength + 4 + packageNameLength];
            int startPoint = 0;
            System.arraycopy(ByteUtils.toBytes(1), 0, param, startPoint, 4);
            startPoint += 4;
            System.arraycopy(ByteUtils.toBytes(packageSignLength), 0, param, startPoint, 4);
            startPoint += 4;
            System.arraycopy(packageSign, 0, param, startPoint, packageSignLength);
            startPoint += packageSignLength;
            System.arraycopy(ByteUtils.toBytes(packageNameLength), 0, param, startPoint, 4);
            startPoint += 4;
            System.arraycopy(packageName, 0, param, startPoint, packageNameLength);
            startPoint += packageNameLength;
            return param;
        } catch (Exception e) {
        }
        return null;
    }

    public static Result sendCommand(Context context, TACommandHandle handle, int command) {
        byte[] header = getHeader(context);
        byte[] reqData = null;
        if ((header != null) && (header.length != 0)) {
            int startPoint = 0;
            byte[] param = new byte[header.length + 4];

            System.arraycopy(header, 0, param, startPoint, header.length);
            startPoint = startPoint + header.length;
            System.arraycopy(ByteUtils.toBytes(command), 0, param, startPoint, 4);
            startPoint = startPoint + 4;

            reqData = param;
        } else {
            // A null or empty header stops the request before the handle is called and reports
            // status 101.
            return new Result(101, null);
        }
        byte[] resultData = handle.invokeCmd(reqData);

        return buildResult(resultData);
    }

    public static Result sendCommandAndData(Context context, TACommandHandle handle, int command,
                                            byte[] data) {
        // An absent or empty payload falls back to the command-only form, so this method never
        // sends a zero payload-length field.
        if ((data == null) || (data.length == 0)) {
            return sendCommand(context, handle, command);
        }
        byte[] header = getHeader(context);
        byte[] reqData = null;
        if ((header != null) && (header.length != 0)) {
            int startPoint = 0;
            // The order is header, 4-byte command, 4-byte payload length, then the payload. A
            // 3-byte payload after a 37-byte header gives 37+4+4+3 = 48 bytes.
            byte[] param = new byte[header.length + 4 + 4 + data.length];

            System.arraycopy(header, 0, param, startPoint, header.length);
            startPoint = startPoint + header.length;
            System.arraycopy(ByteUtils.toBytes(command), 0, param, startPoint, 4);
            startPoint = startPoint + 4;

            System.arraycopy(ByteUtils.toBytes(data.length), 0, param, startPoint, 4);
            startPoint = startPoint + 4;

            System.arraycopy(data, 0, param, startPoint, data.length);
            startPoint = startPoint + data.length;
            reqData = param;
        } else {
            return new Result(101, null);
        }

        byte[] resultData = handle.invokeCmd(reqData);

        return buildResult(resultData);
    }

    /**
     * The reply must hold at least 8 bytes, and a null or shorter reply becomes status 405. The
     * status is read by ByteUtils.toInt from the reply. The data is every byte from offset 8 on,
     * so a 10-byte reply yields 2 data bytes.
     */
    private static Result buildResult(byte[] resultData) {
        if ((resultData == null) || (resultData.length < 8)) {
            return new Result(405, null);
        }
        byte[] data = new byte[resultData.length - 8];
        ByteUtils.copy(resultData, 8, resultData.length - 8, data, 0);

        Result result = new Result();
        result.setStatus(ByteUtils.toInt(resultData));
        result.setData(data);
        return result;
    }
}
