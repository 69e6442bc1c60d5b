/*
 * Captures ringer mode, audio mode, the speakerphone flag and the wired headset flag from
 * AudioManager, and writes them back later. Save records a snapshot only when none is held, and
 * Restore(AudioManager) applies it and clears the flag. A second Save before a Restore therefore
 * keeps the first snapshot, and a second Restore does nothing. The two-argument Restore applies a
 * given config without touching the saved snapshot.
 */
package org.webrtc.voiceengine;

import android.media.AudioManager;

import android.util.Log;

public class PlaybackSettings {
    private static final String LOG_TAG = "ad@play_back";
    private PlaybackConfig _config = new PlaybackConfig();
    private boolean _saved = false;

    public static class PlaybackConfig {
        public int mInitialAmMode;
        public int mInitialRingerMode;
        public boolean mInitialSpeakerPhoneOn;
        public boolean mInitialWiredHeadsetOn;

        /**
         * Returns a new instance with all four fields copied, so changes to the copy do not affect
         * the original.
         */
        public PlaybackConfig Copy() {
            PlaybackConfig config = new PlaybackConfig();
            config.mInitialRingerMode = this.mInitialRingerMode;
            config.mInitialAmMode = this.mInitialAmMode;
            config.mInitialSpeakerPhoneOn = this.mInitialSpeakerPhoneOn;
            config.mInitialWiredHeadsetOn = this.mInitialWiredHeadsetOn;
            return config;
        }
    }

    public void Save(AudioManager audioManager) {
        // For example, if SetPlayoutSpeaker saves while idle and StartPlayback then saves again,
        // only the state from before the first call is kept.
        if (!this._saved && audioManager != null) {
            this._saved = true;
            this._config = GetCurrentConfig(audioManager);
        }
    }

    public void Restore(AudioManager audioManager) {
        if (this._saved && audioManager != null) {
            // The flag is cleared before applying, so this snapshot is restored only once. A
            // ringer-mode failure is logged, and the other three values are still applied.
            this._saved = false;
            try {
                audioManager.setRingerMode(this._config.mInitialRingerMode);
            } catch (Throwable th) {
                Log.e(LOG_TAG, "setRingerMode err=" + th);
            }
            audioManager.setMode(this._config.mInitialAmMode);
            audioManager.setSpeakerphoneOn(this._config.mInitialSpeakerPhoneOn);
            audioManager.setWiredHeadsetOn(this._config.mInitialWiredHeadsetOn);
        }
    }

    /**
     * Applies the given config directly, whatever the saved state; if either argument is null,
     * nothing is done.
     */
    public void Restore(AudioManager audioManager, PlaybackConfig initialConfig) {
        if (audioManager != null && initialConfig != null) {
            try {
                audioManager.setRingerMode(initialConfig.mInitialRingerMode);
            } catch (Throwable th) {
                Log.e(LOG_TAG, "setRingerMode err=" + th);
            }
            audioManager.setMode(initialConfig.mInitialAmMode);
            audioManager.setSpeakerphoneOn(initialConfig.mInitialSpeakerPhoneOn);
            audioManager.setWiredHeadsetOn(initialConfig.mInitialWiredHeadsetOn);
        }
    }

    /**
     * Returns null when there is no AudioManager; Save only calls this with a non-null manager.
     */
    public static PlaybackConfig GetCurrentConfig(AudioManager audioManager) {
        if (audioManager == null) {
            return null;
        }
        PlaybackConfig config = new PlaybackConfig();
        config.mInitialRingerMode = audioManager.getRingerMode();
        config.mInitialAmMode = audioManager.getMode();
        config.mInitialSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        config.mInitialWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        return config;
    }
}
