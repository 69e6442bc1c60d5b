/*
 * Drives 16-bit mono PCM capture through AudioRecord and playback through AudioTrack, passing
 * samples through two 960-byte direct buffers and reporting buffered-sample counts to the caller.
 * Each direction runs Init, then Start, then repeated RecordAudio or PlayAudio calls, then Stop.
 * Speaker and audio-mode requests made while not playing are held in _requestedAudioMode and
 * _requestedLoudSpeaker, and onDeviceStateChanged(true) applies them when a stream starts.
 * PlaybackSettings snapshots the AudioManager state before changes, and the stop methods restore
 * it. Each lock is held by its I/O method and by its stop method, so a stream is never released in
 * the middle of a read or write.
 */
package org.webrtc.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import android.util.Log;

/**
 * Implements the focus listener so that requestAudioFocus can take this object; focus changes are
 * ignored.
 */
class AudioDeviceAndroid implements AudioManager.OnAudioFocusChangeListener {
    private AudioTrack _audioTrack;
    private AudioRecord _audioRecord;
    private Context _context;
    private AudioManager _audioManager;
    /**
     * PlayAudio always copies the full 960 bytes out of this buffer, and RecordAudio always copies
     * 960 bytes into its buffer, so lengthInBytes must not exceed 960 (480 samples, which is 10 ms
     * at 48 kHz).
     */
    private ByteBuffer _playBuffer;
    private ByteBuffer _recBuffer;
    private byte[] _tempBufPlay;
    private byte[] _tempBufRec;
    /**
     * Held by PlayAudio and StopPlayback, so the track is not released while a write is in
     * progress; _recLock does the same for recording.
     */
    private final ReentrantLock _playLock = new ReentrantLock();
    private final ReentrantLock _recLock = new ReentrantLock();
    /**
     * True until the first PlayAudio call of a session raises that thread's priority; StopPlayback
     * sets it back so the next session raises the priority again.
     */
    private boolean _doPlayInit = true;
    private boolean _doRecInit = true;
    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    /**
     * Set to 25 ms of audio at the requested rate; for example, 16000 Hz gives 5*16000/200 = 400
     * samples.
     */
    private int _bufferedRecSamples = 0;
    /**
     * Running estimate of the samples written to the track and not yet played, kept in 16-bit
     * sample units.
     */
    private int _bufferedPlaySamples = 0;
    /**
     * Last playback head position read, used to measure how far the head has moved since the
     * previous write.
     */
    private int _playPosition = 0;
    private final String LOG_TAG = "voe_ad";
    private boolean _enableAudioModeControl = true;
    private PlaybackSettings _initialPlaybackSettings = null;
    /**
     * -1 means no request is pending; otherwise this holds an AudioManager mode to apply at the
     * next stream start.
     */
    private int _requestedAudioMode = -1;
    /**
     * -1 means no request is pending; 1 means speaker on and 0 means speaker off.
     */
    private int _requestedLoudSpeaker = -1;
    private Handler _handler;
    private BluetoothListener _bluetoothListener;


    AudioDeviceAndroid(Context context) {
        _audioTrack = null;
        _audioRecord = null;
        try {
            // If allocation throws, the error is logged and the buffer fields stay null.
            _playBuffer = ByteBuffer.allocateDirect(960); // Max 10 ms @ 48 kHz
            _recBuffer = ByteBuffer.allocateDirect(960); // Max 10 ms @ 48 kHz
        } catch (Throwable e) {
            DoLogErr(e.getMessage());
        }
        _tempBufPlay = new byte[960];
        _tempBufRec = new byte[960];
        _initialPlaybackSettings = new PlaybackSettings();
        _handler = new Handler(Looper.getMainLooper());
        _context = context;
        _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        _bluetoothListener = new BluetoothListener(_context, _audioManager, _handler);
    }

    private int InitRecording(int audioSource, int sampleRate) {
        int minRecBufSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Doubles the platform minimum; for example, a 1280-byte minimum becomes 2560.
        minRecBufSize *= 2;
        _bufferedRecSamples = (5 * sampleRate) / 200;
        // Any earlier recorder is released before a new one is created.
        if (_audioRecord != null) {
            _audioRecord.release();
            _audioRecord = null;
        }
        try {
            _audioRecord = new AudioRecord(getAudioSource(audioSource),
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minRecBufSize);
        } catch (Throwable e) {
            DoLogErr(e.getMessage());
            return -1;
        }
        // The initialization state is checked only when hasPermission returns true; otherwise the
        // 25 ms sample count is returned.
        if (hasPermission(_context, android.Manifest.permission.RECORD_AUDIO) &&
                (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED)) {
            return -1;
        }
        return _bufferedRecSamples;
    }

    /**
     * Runtime permissions start at API 23 (M), so on older releases this always reports that the
     * permission is granted.
     */
    static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ignores its argument: the three listed models get VOICE_RECOGNITION and every other model
     * gets VOICE_COMMUNICATION.
     */
    private int getAudioSource(int audioSource) {
        List blackListDevice;
        blackListDevice = new ArrayList();
        blackListDevice.add("SM-N9000");
        blackListDevice.add("SM-N9002");
        blackListDevice.add("SM-N9005");
        if (blackListDevice.contains(Build.MODEL)) {
            audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        } else {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        return audioSource;
    }

    private int StartRecording() {
        // Pending mode and speaker requests are applied before capture starts. If InitRecording
        // failed and left _audioRecord null, the Throwable handler below returns -1.
        onDeviceStateChanged(true);
        try {
            _audioRecord.startRecording();
        } catch (IllegalStateException e) {
            DoLogErr(e.getMessage());
            return -1;
        } catch (Throwable e) {
            DoLogErr(e.getMessage());
            return -1;
        }
        _isRecording = true;
        return 0;
    }

    /**
     * Returns the maximum STREAM_VOICE_CALL volume on success, 0 if there is no AudioManager, and
     * -1 on any failure.
     */
    private int InitPlayback(int sampleRate) {
        try {
            int minPlayBufSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // Only small minimums are doubled: 3840 becomes 7680, while 8000 is kept as is.
            if (minPlayBufSize < 6000) {
                minPlayBufSize *= 2;
            }
            // A new track starts with an empty buffered-sample estimate.
            _bufferedPlaySamples = 0;
            if (_audioTrack != null) {
                _audioTrack.release();
                _audioTrack = null;
            }
            try {
                _audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minPlayBufSize,
                        AudioTrack.MODE_STREAM);
            } catch (Throwable e) {
                DoLogErr(e.getMessage());
                return -1;
            }
            if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                return -1;
            }
            int maxVol = 0;
            if (_audioManager != null) {
                maxVol = _audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            }
            return maxVol;
        } catch (Throwable e) {
            DoLogErr("InitPlayback try failed: " + e.getMessage());
            return -1;
        }
    }

    private int StartPlayback() {
        // Saves the current audio state first, so StopPlayback can return to it. Save does nothing
        // if SetPlayoutSpeaker already saved a snapshot.
        _initialPlaybackSettings.Save(_audioManager);
        onDeviceStateChanged(true);
        _bluetoothListener.Start();
        // If focus is refused, the request is retried once 100 ms later on the main looper, and
        // the retry's result is ignored. Playback starts either way.
        if (_audioManager.requestAudioFocus(this,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            DoLogErr("WARN: failed to get audio focus");
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _audioManager.requestAudioFocus(AudioDeviceAndroid.this,
                            AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }, 100);
        }
        try {
            _audioTrack.play();
        } catch (IllegalStateException e) {
            DoLogErr(e.getMessage());
            return -1;
        } catch (Throwable e) {
            DoLogErr(e.getMessage());
            return -1;
        }
        _isPlaying = true;
        return 0;
    }

    private int StopRecording() {
        // Clears pending speaker and mode requests before the recorder is torn down.
        onDeviceStateChanged(false);
        _recLock.lock();
        try {
            // 3 is AudioRecord.RECORDSTATE_RECORDING, so stop is only called on a recorder that is
            // running. If stop throws, the method returns -1 without releasing, but the finally
            // block still resets _doRecInit and unlocks.
            if (_audioRecord.getRecordingState() == 3) {
                try {
                    _audioRecord.stop();
                } catch (IllegalStateException e) {
                    DoLogErr(e.getMessage());
                    return -1;
                }
            }
            _audioRecord.release();
            _audioRecord = null;
        } finally {
            _doRecInit = true;
            _recLock.unlock();
        }
        // Restores the saved state. If StopPlayback already restored it, this call does nothing,
        // because Restore clears the saved flag.
        _initialPlaybackSettings.Restore(_audioManager);
        _isRecording = false;
        return 0;
    }

    private int StopPlayback() {
        _playLock.lock();
        try {
            // 3 is AudioTrack.PLAYSTATE_PLAYING. flush then discards any data still queued after
            // the stop.
            if (_audioTrack.getPlayState() == 3) {
                try {
                    _audioTrack.stop();
                } catch (IllegalStateException e) {
                    DoLogErr(e.getMessage());
                    return -1;
                }
                _audioTrack.flush();
            }
            _audioTrack.release();
            _audioTrack = null;
        } finally {
            _doPlayInit = true;
            _playLock.unlock();
        }
        // Bluetooth routing, audio focus and the saved state are undone only after the track is
        // released and the lock is dropped.
        _bluetoothListener.Stop();
        _audioManager.abandonAudioFocus(this);
        _initialPlaybackSettings.Restore(_audioManager);
        onDeviceStateChanged(false);
        _isPlaying = false;
        return 0;
    }

    /**
     * Writes lengthInBytes bytes from _playBuffer to the track. It returns -2 without a track, -1
     * on a short write, 0 while recording is active, and otherwise the buffered-sample estimate.
     */
    private int PlayAudio(int lengthInBytes) {
        int bufferedSamples = 0;
        _playLock.lock();
        try {
            if (_audioTrack == null) {
                bufferedSamples = -2;
                return bufferedSamples;
            }
            if (_doPlayInit) {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Throwable e) {
                    DoLogErr("Set play thread priority failed: " + e.getMessage());
                }
                _doPlayInit = false;
            }
            // get reads the whole 960-byte array and moves the buffer position to its end. The
            // rewind below puts the position back to 0 so the next call can read again.
            _playBuffer.get(_tempBufPlay);
            int written = _audioTrack.write(_tempBufPlay, 0, lengthInBytes);
            _playBuffer.rewind();
            if (written > 0) {
                // Bytes are converted to samples: a 960-byte write adds 480.
                _bufferedPlaySamples += written >> 1;
            }
            int playPos = _audioTrack.getPlaybackHeadPosition();
            // If the head position goes backwards (for example after the track resets), the
            // previous position is treated as 0 so the difference does not become negative.
            if (playPos < _playPosition) {
                _playPosition = 0;
            }
            // Subtracts the samples played since the last call. For example, a head moving from
            // 1000 to 1480 removes 480 samples.
            _bufferedPlaySamples -= playPos - _playPosition;
            _playPosition = playPos;
            if (!_isRecording) {
                bufferedSamples = _bufferedPlaySamples;
            }
            if (written != lengthInBytes) {
                bufferedSamples = -1;
                return bufferedSamples;
            }
            return bufferedSamples;
        } finally {
            _playLock.unlock();
        }
    }

    /**
     * Reads up to lengthInBytes bytes into _recBuffer. It returns -2 without a recorder and -1 on
     * a short read; otherwise, even after an exception, it returns the playback estimate
     * _bufferedPlaySamples.
     */
    private int RecordAudio(int lengthInBytes) {
        _recLock.lock();
        int i;
        try {
            if (_audioRecord == null) {
                i = -2;
                return i;
            }
            try {
                if (_doRecInit) {
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    } catch (Throwable e) {
                        DoLogErr("Set rec thread priority failed: " + e.getMessage());
                    }
                    _doRecInit = false;
                }
                // Rewinding first makes put write the whole 960-byte array starting at offset 0.
                _recBuffer.rewind();
                int readBytes = _audioRecord.read(_tempBufRec, 0, lengthInBytes);
                _recBuffer.put(_tempBufRec);
                if (readBytes != lengthInBytes) {
                    i = -1;
                    return i;
                }
            } catch (Exception e) {
                DoLogErr("RecordAudio try failed: " + e.getMessage());
                i = _bufferedPlaySamples;
                return i;
            }
            i = _bufferedPlaySamples;
            return i;
        } finally {
            _recLock.unlock();
        }
    }

    /**
     * While playing, the mode and speaker are applied at once, and setMode failures are ignored.
     * Otherwise the current state is saved and the request is stored for
     * onDeviceStateChanged(true).
     */
    private int SetPlayoutSpeaker(boolean loudSpeaker) {
        if (_audioManager == null) {
            DoLogErr("Could not change audio routing - no audio manager");
            return -1;
        } else {
            // The mode is worked out from the caller's flag before the product check below can
            // turn the speaker off.
            int mode = getPreferredMode(loudSpeaker);
            if (Build.PRODUCT.equalsIgnoreCase("takju")) {
                loudSpeaker = false;
            }
            if (_isPlaying) {
                try {
                    _audioManager.setMode(mode);
                } catch (Exception e) {
                }
                _audioManager.setSpeakerphoneOn(loudSpeaker);
            } else {
                _initialPlaybackSettings.Save(_audioManager);
                _requestedAudioMode = mode;
                _requestedLoudSpeaker = loudSpeaker ? 1 : 0;
            }
            return 0;
        }
    }

    /**
     * Sets the STREAM_VOICE_CALL volume to level with no flags. It returns 0 on success, and -1
     * when there is no AudioManager or the call throws.
     */
    private int SetPlayoutVolume(int level) {
        int retVal = -1;
        try {
            if (_audioManager != null) {
                int requestedMode;
                if (this._requestedAudioMode != -1) {
                    requestedMode = _requestedAudioMode;
                } else {
                    int mode = _audioManager.getMode();
                }
                _audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, level, 0);
                retVal = 0;
            }
        } catch (Throwable e) {
            DoLogErr("SetPlayoutVolume try failed: " + e.getMessage());
        }
        return retVal;
    }

    /**
     * Returns MODE_NORMAL when mode control is off or the upper-cased model is on the list. A
     * model containing "YOGA Tablet" gets MODE_IN_COMMUNICATION only when a headset is connected.
     * A meizu device using the earpiece gets MODE_IN_CALL, and every other device gets
     * MODE_IN_COMMUNICATION.
     */
    private int getPreferredMode(boolean _loudSpeaker) {
        int mode = AudioManager.MODE_NORMAL;
        if (!this._enableAudioModeControl) {
            return mode;
        }
        List<String> blacklist = Arrays.asList("NEXUS S", "SGH-I337", "SGH-I537", "SGH-M919", "GT-I919", "SCH-I545", "SM-G530H", "GT-I9295", "GT-S7275B", "GT-S7275R");
        if (blacklist.contains(Build.MODEL.toUpperCase())) {
            return mode;
        }
        if (Build.MODEL.contains("YOGA Tablet")) {
            if (isHeadsetConnected()) {
                mode = AudioManager.MODE_IN_COMMUNICATION;
            }
        } else if (Build.BRAND.equalsIgnoreCase("meizu") && !_loudSpeaker) {
            mode = AudioManager.MODE_IN_CALL;
        } else {
            mode = AudioManager.MODE_IN_COMMUNICATION;
        }
        return mode;
    }

    /**
     * Returns the current STREAM_VOICE_CALL volume, or -1 when there is no AudioManager or the
     * call throws.
     */
    private int GetPlayoutVolume() {
        int level = -1;
        try {
            if (_audioManager != null) {
                level = _audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            }
        } catch (Throwable e) {
            DoLogErr("GetPlayoutVolume try failed: " + e.getMessage());
        }
        return level;
    }

    /**
     * On stop, pending requests are dropped. On start, the mode is applied before the speaker
     * flag, and each request is reset to -1 once used, so it takes effect only once.
     */
    private void onDeviceStateChanged(boolean isStart) {
        boolean speakerOn = true;
        if (!isStart) {
            _requestedAudioMode = -1;
            _requestedLoudSpeaker = -1;
        } else {
            try {
                if (_requestedAudioMode != -1) {
                    // When a mode is pending on a Meizu brand device, it is replaced by
                    // MODE_IN_CALL with the speaker off.
                    if (Build.BRAND.equalsIgnoreCase("Meizu")) {
                        _requestedAudioMode = AudioManager.MODE_IN_CALL;
                        _requestedLoudSpeaker = 0;
                    }
                    _audioManager.setMode(_requestedAudioMode);
                    _requestedAudioMode = -1;
                }
                if (_requestedLoudSpeaker != -1) {
                    if (_requestedLoudSpeaker != 1) {
                        speakerOn = false;
                    }
                    _audioManager.setSpeakerphoneOn(speakerOn);
                    _requestedLoudSpeaker = -1;
                }
            } catch (Throwable e) {
                DoLogErr("onDeviceStateChanged try failed: " + e.getMessage());
            }
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * When disabled, getPreferredMode always returns MODE_NORMAL.
     */
    private void enableAudioModeControl(boolean enable) {
        this._enableAudioModeControl = enable;
    }

    /**
     * _handler is also shared with BluetoothListener and its wrapper, so clearing it with a null
     * token removes the focus retry and any pending Bluetooth retries or notifications too.
     */
    private void onTerminate() {
        if (this._handler != null) {
            this._handler.removeCallbacksAndMessages(null);
        }
    }

    private void DoLogErr(String msg) {
        // Exception messages can be null; those are not logged.
        if (msg != null) {
            Log.e("voe_ad", msg);
        }
    }

    /**
     * Counts either a wired headset or A2DP Bluetooth output as a connected headset.
     */
    private boolean isHeadsetConnected() {
        return this._audioManager.isWiredHeadsetOn() || this._audioManager.isBluetoothA2dpOn();
    }
}
