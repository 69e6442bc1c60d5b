/*
 * Gets the Bluetooth adapter and counts connected headset devices by asking for a profile proxy.
 * The count arrives later in the service callbacks, is stored in _connectedDevices, and reaches
 * the listener when _notificationTask runs on the supplied handler. init must have created the
 * adapter first: if GetNumberOfConnectedBtDevices runs with a null adapter, the call throws, is
 * caught, and returns false. CancelRequest removes a notification that has been posted but not yet
 * delivered.
 */
package org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class BluetoothHeadsetWrapper {
    private final BluetoothHeadsetListener _listener;
    private final Handler _handler;
    private BluetoothAdapter _adapter = null;
    private BluetoothProfile _profile = null;
    private int _profileType = -1;
    private int _connectedDevices = 0;

    protected interface BluetoothHeadsetListener {
        void OnGetNumberConnectedBtDevices(int count);
    }

    protected BluetoothHeadsetWrapper(BluetoothHeadsetListener listener, Handler handler) {
        this._listener = listener;
        this._handler = handler;
    }

    /**
     * If the adapter cannot be obtained, this prepares a looper on the current thread when it has
     * none, then tries once more.
     */
    protected void init(Context context) {
        if (!createAdapter(context)) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            createAdapter(context);
        }
    }

    /**
     * Returns true if an adapter already exists or was just obtained. API 18 and later use
     * BluetoothManager; older releases use the default adapter. Any exception counts as no
     * adapter.
     */
    private boolean createAdapter(Context context) {
        if (this._adapter == null) {
            try {
                if (Build.VERSION.SDK_INT >= 18) {
                    this._adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                } else {
                    this._adapter = BluetoothAdapter.getDefaultAdapter();
                }
            } catch (Throwable th) {
                this._adapter = null;
            }
            if (this._adapter == null) {
                return false;
            }
            return true;
        }
        return true;
    }

    protected void CancelRequest() {
        this._handler.removeCallbacks(this._notificationTask);
    }

    /**
     * Returns false below API 11 or on failure. A true result means a profile callback is
     * expected. Profile 1 is BluetoothProfile.HEADSET.
     */
    protected boolean GetNumberOfConnectedBtDevices(Context context) {
        if (Build.VERSION.SDK_INT < 11) {
            return false;
        }
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                BluetoothHeadsetWrapper.this._profileType = profile;
                BluetoothHeadsetWrapper.this._profile = proxy;
                try {
                    // A null proxy or an exception while listing devices gives a count of 0.
                    BluetoothHeadsetWrapper.this._connectedDevices = BluetoothHeadsetWrapper.this._profile != null
                            ? BluetoothHeadsetWrapper.this._profile.getConnectedDevices().size() : 0;
                } catch (Exception e) {
                    BluetoothHeadsetWrapper.this._connectedDevices = 0;
                }
                // The proxy is closed right after counting, so each query is a single request.
                BluetoothHeadsetWrapper.this._adapter.closeProfileProxy(profile, proxy);
                BluetoothHeadsetWrapper.this._handler.post(BluetoothHeadsetWrapper.this._notificationTask);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // The stored proxy is cleared only when the disconnected profile is the one
                // recorded; the count is reset to 0 and reported either way.
                if (BluetoothHeadsetWrapper.this._profileType == profile) {
                    BluetoothHeadsetWrapper.this._profile = null;
                    BluetoothHeadsetWrapper.this._profileType = -1;
                }
                BluetoothHeadsetWrapper.this._connectedDevices = 0;
                BluetoothHeadsetWrapper.this._handler.post(BluetoothHeadsetWrapper.this._notificationTask);
            }
        };
        boolean b = false;
        try {
            return this._adapter.getProfileProxy(context, listener, 1);
        } catch (Throwable th) {
            return b;
        }
    }

    /**
     * Reads _connectedDevices when it runs, so it reports the latest stored count.
     */
    private Runnable _notificationTask = new Runnable() {
        public void run() {
            if (BluetoothHeadsetWrapper.this._listener != null) {
                BluetoothHeadsetWrapper.this._listener.OnGetNumberConnectedBtDevices(BluetoothHeadsetWrapper.this._connectedDevices);
            }
        }
    };
}
