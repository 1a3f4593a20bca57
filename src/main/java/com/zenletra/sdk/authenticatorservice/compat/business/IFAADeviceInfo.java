/*
 * Wraps DeviceManager.getDeviceId in a SecurityResult. The result carries status 0 with the id
 * bytes, or 2046820369 and no data when the id is null or empty.
 */
package com.zenletra.sdk.authenticatorservice.compat.business;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;

public class IFAADeviceInfo {
	private Context context = null;

	public IFAADeviceInfo(Context context) {
		this.context = context;
	}

	public SecurityResult getDeviceId() {
		SecurityResult result = null;

		byte[] deviceId = DeviceManager.getDeviceId(this.context);

		if ((deviceId != null) && (deviceId.length > 0)) {
			result = new SecurityResult(0, deviceId);
		} else {
			result = new SecurityResult(2046820369, null);
		}

		return result;

	}

}
