/*
 * Pairs a device id with a DeviceInfo snapshot. newInstance builds both from one Context, reading
 * the id through its own DeviceIdReader call separately from the one DeviceInfo makes.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import ru.pelraro.util.log.Log;

public class DeviceProfile {
    private static final Log LOG = Log.getLog(DeviceProfile.class);

    private final String mDeviceId;
    private final DeviceInfo mDeviceInfo;

    public DeviceProfile(String deviceId, DeviceInfo deviceInfo) {
        mDeviceId = deviceId;
        mDeviceInfo = deviceInfo;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public static DeviceProfile newInstance(Context context) {
        return new DeviceProfile(new DeviceIdReader().getDeviceId(context), new DeviceInfo(context));
    }
}
