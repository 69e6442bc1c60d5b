/*
 * Routes audio over Bluetooth SCO when connected headset devices are reported. The constructor
 * sends a first device-count query. Start registers this receiver for SCO state and ACL connect
 * and disconnect broadcasts, then either queries again or starts SCO at once. Counts come back
 * through OnGetNumberConnectedBtDevices: a positive count starts SCO, and a zero count re-queries
 * every 300 ms. After eight zero replies in a row it stops retrying. Stop unregisters the
 * receiver, cancels pending notifications and retries, and turns SCO off.
 */
package org.webrtc.voiceengine;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

public class BluetoothListener extends BroadcastReceiver implements BluetoothHeadsetWrapper.BluetoothHeadsetListener {
    private IntentFilter _lowLevelApi_connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    private IntentFilter _lowLevelApi_disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    private IntentFilter _bluetoothSco_updateFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    private boolean _scoConnected = false;
    private final int BT_CHECK_DEVICE_INTERVAL_MS = 300;
    private final int MAX_TRY_COUNT = 8;
    private int _tryCount = 0;
    private Context _context;
    private BluetoothHeadsetWrapper _bluetoothHeadset;
    private boolean _started = false;
    private AudioManager _audioManager;
    private boolean _btScoAvailable = true;
    private boolean _notifyScoDisconnected = true;
    /**
     * True while a count query is in progress, meaning GetNumberOfConnectedBtDevices returned true
     * and no positive count has arrived yet.
     */
    private volatile boolean _waitForBtHeadsetNotification;
    /**
     * The last reported number of connected headset devices. ACL broadcasts reset it to 0.
     */
    private volatile int _connectedBtDevices = 0;
    private Handler _getBtDevicesHandler = null;

    public BluetoothListener(Context context, AudioManager audioManager, Handler handler) {
        this._context = context;
        this._audioManager = audioManager;
        this._getBtDevicesHandler = handler;
        this._bluetoothHeadset = new BluetoothHeadsetWrapper(this, this._getBtDevicesHandler);
        this._waitForBtHeadsetNotification = this._bluetoothHeadset.GetNumberOfConnectedBtDevices(this._context);
    }

    public void Start() {
        // SCO availability is read again on every Start; startSco does nothing when it is false.
        this._btScoAvailable = this._audioManager.isBluetoothScoAvailableOffCall();
        this._started = true;
        this._context.registerReceiver(this, this._bluetoothSco_updateFilter);
        this._context.registerReceiver(this, this._lowLevelApi_connectedFilter);
        this._context.registerReceiver(this, this._lowLevelApi_disconnectedFilter);
        this._bluetoothHeadset.init(this._context);
        // Queries again if a reply is still pending or no devices are known; otherwise it uses the
        // cached count and starts SCO directly.
        if (this._waitForBtHeadsetNotification || this._connectedBtDevices <= 0) {
            this._waitForBtHeadsetNotification = this._bluetoothHeadset.GetNumberOfConnectedBtDevices(this._context);
        } else {
            startSco();
        }
    }

    public void Stop() {
        try {
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered, for example if Stop runs without a Start, and that case is ignored.
            this._context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        this._bluetoothHeadset.CancelRequest();
        this._getBtDevicesHandler.removeCallbacks(this._getBtDevicesAsync);
        stopSco();
        this._started = false;
    }

    /**
     * Only starts SCO between Start and Stop; exceptions from startBluetoothSco are swallowed.
     */
    private void startSco() {
        if (this._started && this._btScoAvailable) {
            this._audioManager.setBluetoothScoOn(true);
            try {
                this._audioManager.startBluetoothSco();
            } catch (Throwable th) {
            }
        }
    }

    private void stopSco() {
        this._audioManager.setBluetoothScoOn(false);
        try {
            this._audioManager.stopBluetoothSco();
        } catch (Throwable th) {
        }
    }

    /**
     * One receiver handles all three broadcasts. ACL intents carry no SCO state extra, so they
     * read -1 and fall through to the action check. States 1, 0 and 2 are connected, disconnected
     * and connecting.
     */
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        if (state == 1) {
            this._scoConnected = true;
        } else if (state == 0) {
            if (this._notifyScoDisconnected || this._scoConnected) {
                this._notifyScoDisconnected = false;
            }
            // When SCO drops while headset devices are still known, SCO is requested again.
            if (this._connectedBtDevices > 0) {
                startSco();
            }
            this._scoConnected = false;
        } else if (state != 2) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // After an ACL connect, the count is cleared until the new query reports back.
                this._waitForBtHeadsetNotification = this._bluetoothHeadset.GetNumberOfConnectedBtDevices(context);
                this._connectedBtDevices = 0;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                stopSco();
                this._connectedBtDevices = 0;
            }
        }
    }

    /**
     * Posted by OnGetNumberConnectedBtDevices to repeat the count query after a zero reply.
     */
    private Runnable _getBtDevicesAsync = new Runnable() {
        public void run() {
            BluetoothListener.this._waitForBtHeadsetNotification = BluetoothListener.this._bluetoothHeadset.GetNumberOfConnectedBtDevices(BluetoothListener.this._context);
        }
    };

    /**
     * A positive count resets the retry counter and starts SCO. Each zero increments _tryCount:
     * values 1 through 7 post a retry 300 ms later, and the eighth resets the counter without
     * retrying.
     */
    public void OnGetNumberConnectedBtDevices(int devices) {
        this._connectedBtDevices = devices;
        if (this._connectedBtDevices > 0) {
            this._waitForBtHeadsetNotification = false;
            this._tryCount = 0;
            startSco();
            return;
        }
        this._tryCount++;
        if (this._tryCount < 8) {
            this._getBtDevicesHandler.postDelayed(this._getBtDevicesAsync, 300);
        } else {
            this._tryCount = 0;
        }
    }
}
