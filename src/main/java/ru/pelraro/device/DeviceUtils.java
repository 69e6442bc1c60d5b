package ru.pelraro.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import ru.pelraro.util.log.Log;

/**
 * Device util methods.
 */
public abstract class DeviceUtils {

    private static final Log LOG = Log.getLog(DeviceUtils.class);

    /**
     * A connecting network counts as connected. Returns false when the service or the active
     * network is missing.
     */
    public static final boolean hasInternetConnection(Context context) {
        boolean hasConnection = false;

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            hasConnection = (info != null) && info.isConnectedOrConnecting();
        }

        return hasConnection;
    }

    /**
     * Blocking call into Google Play services that must run off the main thread. Returns null if
     * any of the caught exceptions occurs (on the main thread, IllegalStateException). These are
     * printed, not rethrown.
     */
    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info idInfo = null;
        String advId = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advId = idInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return advId;
    }
}
