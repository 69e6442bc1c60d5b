/*
 * Defines the integer-coded enums used across the voip2 package, plus a builder for camera flash
 * and torch capability records and two reserved render names. Each enum stores a fixed int in
 * _value, exposes it through get() and matches an int through equal(). The nested Comparable
 * interface is what lets EnumUtil.getEnumByValue scan any of these enums generically to turn a raw
 * int back into a constant, returning null when nothing matches. Most enums derive later values
 * from the first constant's get(), so the numbering follows from one base value.
 */
package ru.pelraro.voip2;

import java.util.EnumSet;

public class Types {

	/**
	 * Copies the six booleans, in parameter order, onto a new VideoDeviceCapability and returns
	 * it. All parameters are booleans, so swapping two arguments still compiles and silently sets
	 * the wrong flag. Package-private, so only code in ru.pelraro.voip2 can call it.
	 */
	static Voip2.VideoDeviceCapability createCaptureCapability(boolean canFlash, boolean flashOn, boolean flashAuto, boolean canTorch, boolean torchOn, boolean torchAuto)
	{
		Voip2.VideoDeviceCapability capa = new Voip2.VideoDeviceCapability();
		capa.canFlash = canFlash;
		capa.flashOn = flashOn;
		capa.flashAuto = flashAuto;
		capa.canTorch = canTorch;
		capa.torchOn = torchOn;
		capa.torchAuto = torchAuto;
		return capa;
	}

	/**
	 * Both reserved render names start with '@'.
	 */
	public static final String MASKARAD_RENDER_NAME = "@maskarad";
	public static final String PREVIEW_RENDER_NAME = "@preview";

	/**
	 * Generic int-to-constant lookup for any enum below that implements the nested Comparable
	 * interface.
	 */
	static class EnumUtil {
	    // Returns the constant of the given enum whose native value equals the given one, or null
	    public static <E extends Enum<E>> E getEnumByValue(Class<E> clazz, int value){
	        // EnumSet.allOf yields constants in declaration order, so the first match wins. Within
	        // each enum shown here every value is distinct, so each int maps to at most one
	        // constant.
	        for(Enum<E> e: EnumSet.allOf(clazz))
	        	if( ((Comparable)e).equal(value) )
	                return (E)e;
	            // Reached when no constant holds the value, e.g. looking up 0 in ConnectionState,
	            // whose values start at 1.
	            return null;
	        }
	    }

		/**
		 * Common contract that EnumUtil relies on: equal(val) is true only when the constant's
		 * stored int equals val.
		 */
		static interface Comparable { boolean equal(int val); }


    /**
     * Values run 0 to 3. The later constants can read LayoutType_One.get() because that constant
     * is declared, and so built, before them.
     */
    public static enum LayoutType implements Comparable
    {
        LayoutType_One(0),
        /**
         * Trace: LayoutType_One holds 0, so this is 0+1 = 1, and Three and Four become 2 and 3.
         */
        LayoutType_Two(LayoutType_One.get()+1),
        LayoutType_Three(LayoutType_One.get()+2),
        LayoutType_Four(LayoutType_One.get()+3);

        public int get() { return _value;}
        private final int _value;
        LayoutType(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Two modes: Detached is 0 and AsRemote is 1.
     */
    public static enum PreviewMode implements Comparable
    {
        PreviewMode_Detached(0),
        PreviewMode_AsRemote(PreviewMode_Detached.get()+1);

        public int get() { return _value;}
        private final int _value;
        PreviewMode(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Tap kinds numbered 0 to 3 from MouseTap_Single.
     */
    public static enum MouseTap implements Comparable
    {
        MouseTap_Single(0),
        MouseTap_Double(MouseTap_Single.get()+1),
        MouseTap_Long(MouseTap_Single.get()+2),
        MouseTap_Over(MouseTap_Single.get()+3);

        public int get() { return _value;}
        private final int _value;
        MouseTap(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * View areas numbered 0 to 3, Primary first.
     */
    public static enum ViewArea implements Comparable
    {
        ViewArea_Primary(0),
        ViewArea_Detached(ViewArea_Primary.get()+1),
        ViewArea_Default(ViewArea_Primary.get()+2),
        ViewArea_Background(ViewArea_Primary.get()+3);

        public int get() { return _value;}
        private final int _value;
        ViewArea(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Eight avatar kinds numbered 0 through 7, each offset from AvatarType_UserMain.
     */
    public static enum AvatarType implements Comparable
    {
        AvatarType_UserMain(0),
        AvatarType_UserNoVideo(AvatarType_UserMain.get()+1),
        AvatarType_UserText(AvatarType_UserMain.get()+2),
        AvatarType_Header(AvatarType_UserMain.get()+3),
        AvatarType_Camera(AvatarType_UserMain.get()+4),
        AvatarType_CameraCrossed(AvatarType_UserMain.get()+5),
        AvatarType_Background(AvatarType_UserMain.get()+6),
        AvatarType_Foreground(AvatarType_UserMain.get()+7);

        public int get() { return _value;}
        private final int _value;
        AvatarType(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }
    
    /**
     * Values are AudioRecording 0, AudioPlayback 1 and VideoCapturing 2.
     */
    public static enum DeviceType implements Comparable {
        AudioRecording(0),
        AudioPlayback(AudioRecording.get() + 1),
        VideoCapturing(AudioRecording.get() + 2);

        public int get() { return _value;}
        private final int _value;
        DeviceType(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
        /**
         * Same linear scan as EnumUtil.getEnumByValue, but over values() and without the cast.
         * Returns null for any int outside 0 to 2.
         */
        public static DeviceType getByValue(int val) {
        	for (DeviceType type : values()) {
        		if (type.get() == val) {
        			return type;
        		}
        	}
        	return null;
        }
    }

    /**
     * Thirteen sound events numbered 0 through 12 with no gaps.
     */
    public static enum SoundEvent implements Comparable {
        SoundEvent_OutgoingStarted(0),
        SoundEvent_WaitingForAccept(SoundEvent_OutgoingStarted.get() + 1),
        SoundEvent_WaitingForAccept_Confirmed(SoundEvent_OutgoingStarted.get() + 2),
        SoundEvent_IncomingInvite(SoundEvent_OutgoingStarted.get() + 3),
        SoundEvent_Connected(SoundEvent_OutgoingStarted.get() + 4),
        SoundEvent_Connecting(SoundEvent_OutgoingStarted.get() + 5),
        SoundEvent_Reconnecting(SoundEvent_OutgoingStarted.get() + 6),
        SoundEvent_Hold(SoundEvent_OutgoingStarted.get() + 7),

        /**
         * The hangup group continues the same sequence: HangupLocal is 0+8 = 8 and HangupByError
         * is 0+12 = 12.
         */
        SoundEvent_HangupLocal(SoundEvent_OutgoingStarted.get() + 8),
        SoundEvent_HangupRemote(SoundEvent_OutgoingStarted.get() + 9),
        SoundEvent_HangupRemoteBusy(SoundEvent_OutgoingStarted.get() + 10),
        SoundEvent_HangupHandledByAnotherInstance(SoundEvent_OutgoingStarted.get() + 11),
        SoundEvent_HangupByError(SoundEvent_OutgoingStarted.get() + 12);

        public int get() { return _value;}
        private final int _value;
        SoundEvent(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Numbered in blocks of ten: the WIM group starts at 0, MRIM at 10 and OSCAR at 20. An int in
     * a gap, such as 5, has no constant and looks up to null.
     */
    public static enum VoipIncomingMsg implements Comparable {
        WIM_Incoming_fetch_url(0),
        WIM_Incoming_allocated(WIM_Incoming_fetch_url.get() + 1),

        /**
         * Restarts at a literal 10 instead of continuing from the WIM block, giving 10, 11 and 12.
         */
        MRIM_Incoming_SessionAllocated(10),
        MRIM_Incoming_UdpMedia(MRIM_Incoming_SessionAllocated.get() + 1),
        MRIM_Incoming_UdpMediaAck(MRIM_Incoming_SessionAllocated.get() + 2),

        OSCAR_Incoming_Allocated(20),
        OSCAR_Incoming_WebRtc(OSCAR_Incoming_Allocated.get() + 1);

        public int get() { return _value;}
        private int _value;
        VoipIncomingMsg(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Uses the same block layout as the incoming messages: WIM 0 to 5, MRIM 10 to 12, OSCAR 20 to
     * 22.
     */
    public static enum VoipOutgoingMsg implements Comparable {
        WIM_Outgoing_allocate(0),
        WIM_Outgoing_invite(WIM_Outgoing_allocate.get() + 1),
        WIM_Outgoing_accept(WIM_Outgoing_allocate.get() + 2),
        WIM_Outgoing_decline(WIM_Outgoing_allocate.get() + 3),
        WIM_Outgoing_json(WIM_Outgoing_allocate.get() + 4),
        WIM_Outgoing_keepalive(WIM_Outgoing_allocate.get() + 5),

        /**
         * MRIM outgoing block: 10, 11, 12.
         */
        MRIM_Outgoing_SessionAllocate(10),
        MRIM_Outgoing_UdpMedia(MRIM_Outgoing_SessionAllocate.get() + 1),
        MRIM_Outgoing_UdpMediaAck(MRIM_Outgoing_SessionAllocate.get() + 2),

        OSCAR_Outgoing_SessionAllocate(20),
        OSCAR_Outgoing_SessionAllocatePstn(OSCAR_Outgoing_SessionAllocate.get() + 1),
        OSCAR_Outgoing_WebRtc(OSCAR_Outgoing_SessionAllocate.get() + 2);

        public int get() { return _value;}
        private int _value;
        VoipOutgoingMsg(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Grouped by range: call setup 0 to 9, connection and cipher state 20 to 32, remote and
     * quality notices 40 to 49, and close reasons 128 to 142. Values between the groups map to no
     * constant.
     */
    public static enum SessionEvent implements Comparable {
        SE_OUTGOING_STARTED_AUDIO(0),
        SE_OUTGOING_STARTED_VIDEO(SE_OUTGOING_STARTED_AUDIO.get() + 1),
        SE_INCOMING_INVITE_AUDIO(SE_OUTGOING_STARTED_AUDIO.get() + 2),
        SE_INCOMING_INVITE_VIDEO(SE_OUTGOING_STARTED_AUDIO.get() + 3),
        SE_OUTGOING_ACCEPTED_AUDIO(SE_OUTGOING_STARTED_AUDIO.get() + 4),
        SE_OUTGOING_ACCEPTED_VIDEO(SE_OUTGOING_STARTED_AUDIO.get() + 5),
        SE_INCOMING_ACCEPTED_AUDIO(SE_OUTGOING_STARTED_AUDIO.get() + 6),
        SE_INCOMING_ACCEPTED_VIDEO(SE_OUTGOING_STARTED_AUDIO.get() + 7),
        SE_JOINED_AUDIO(SE_OUTGOING_STARTED_AUDIO.get() + 8),
        SE_JOINED_VIDEO(SE_OUTGOING_STARTED_AUDIO.get() + 9),

        /**
         * The connection group is written as 20 plus an offset: Disconnected 20, Connected 21,
         * audio transports 22 to 25, video transports 26 to 29, cipher results 30 to 32.
         */
        SE_DISCONNECTED(20),
        SE_CONNECTED(20 + 1),

        SE_CONNECTED_EXT_AUDIO_NONE(20 + 2),
        SE_CONNECTED_EXT_AUDIO_UDP(20 + 3),
        SE_CONNECTED_EXT_AUDIO_TCP(20 + 4),
        SE_CONNECTED_EXT_AUDIO_RELAY(20 + 5),

        SE_CONNECTED_EXT_VIDEO_NONE(20 + 6),
        SE_CONNECTED_EXT_VIDEO_UDP(20 + 7),
        SE_CONNECTED_EXT_VIDEO_TCP(20 + 8),
        SE_CONNECTED_EXT_VIDEO_RELAY(20 + 9),
        SE_CIPHER_ENABLED(20 + 10),
        SE_CIPHER_NOT_SUPPORTED_BY_PEER(20 + 11),
        SE_CIPHER_FAILED(20 + 12),

        /**
         * Plain literals 40 to 49, contiguous with no gaps.
         */
        SE_REMOTE_MIC_ON(40),
        SE_REMOTE_MIC_OFF(41),
        SE_REMOTE_CAM_ON(42),
        SE_REMOTE_CAM_OFF(43),

        SE_QUALITY_BAD(44),
        SE_QUALITY_AUDIO_OK(45),
        SE_QUALITY_AUDIO_VIDEO_OK(46),

        SE_INCOMING_CONF_PEERS_UPDATED(47),
        SE_NO_CONF_SUPPORTED(48),
        SE_OUTGOING_VIDEO_DISABLED_LOW_BANDWIDTH(49),

        /**
         * Every close reason is 128 or above. For example, SE_CLOSED_BY_LOCAL_HANGUP is 128+14 =
         * 142.
         */
        SE_CLOSED_BY_REMOTE_DECLINE(128),
        SE_CLOSED_BY_REMOTE_HANDLED_BY_ANOTHER_INSTANCE(128 + 1),
        SE_CLOSED_BY_REMOTE_BUSY(128 + 2),
        SE_CLOSED_BY_REMOTE_ERROR(128 + 3),
        SE_CLOSED_BY_TIMEOUT_NO_ACCEPT_FROM_REMOTE(128 + 4),
        SE_CLOSED_BY_TIMEOUT_NO_ACCEPT_FROM_LOCAL(128 + 5),
        SE_CLOSED_BY_TIMEOUT_INACTIVE(128 + 6),
        SE_CLOSED_BY_TIMEOUT_CONNECT_INIT(128 + 7),
        SE_CLOSED_BY_TIMEOUT_CONNECTION(128 + 8),
        SE_CLOSED_BY_TIMEOUT_RECONNECT(128 + 9),
        SE_CLOSED_BY_ERROR_CREATE(128 + 10),
        SE_CLOSED_BY_ERROR_START(128 + 11),
        SE_CLOSED_BY_ERROR_INTERNAL(128 + 12),
        SE_CLOSED_BY_LOCAL_BUSY(128 + 13),
        SE_CLOSED_BY_LOCAL_HANGUP(128 + 14),
        /**
         * The trailing comma before the semicolon is legal Java and leaves the constant list
         * unchanged.
         */
        ;

        public int get() { return _value;}
        private int _value;
        SessionEvent(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Connecting is 0 and Reconnecting is 1.
     */
    public static enum VisualEffectTypes implements Comparable {
        kVisualEffectType_Connecting(0),
        kVisualEffectType_Reconnecting(kVisualEffectType_Connecting.get()+1),
        /**
         * Total is 0+2 = 2, which equals the number of constants declared before it.
         */
        kVisualEffectType_Total(kVisualEffectType_Connecting.get()+2);

        public int get() {return _value;}
        private int _value;
        private VisualEffectTypes(int val) {_value=val;}
        public boolean equal(int val) {return _value == val;}
    }

    /**
     * Numbering starts at 1, not 0: NotConnected 1, UDP 2, TCP 3, Relay 4.
     */
    public static enum ConnectionState implements Comparable {
        /**
         * 0 + 1 evaluates to 1, so no constant here holds 0.
         */
        CS_NotConnected(0 + 1),
        CS_UDP(1 + 1),
        CS_TCP(1 + 2),
        CS_Relay(1 + 3);

        public int get() {return _value;}
        private int _value;
        private ConnectionState(int val) {_value=val;}
        public boolean equal(int val) {return _value == val;}
    }

    /**
     * Themes One to Four hold 0 to 3.
     */
    public static enum WindowThemeType implements Comparable {
        WindowTheme_One(0),
        WindowTheme_Two(0 + 1),
        WindowTheme_Three(0 + 2),
        WindowTheme_Four(0 + 3),
        /**
         * Total holds 4, the count of the four themes before it.
         */
        WindowTheme_Total(0 + 4);

        public int get() {return _value;}
        private int _value;
        private WindowThemeType(int val) {_value=val;}
        public boolean equal(int val) {return _value == val;}
    }

    /**
     * Portrait 0, LandscapeRight 0+1 = 1, LandscapeLeft 1+1 = 2, PortraitUpsideDown 2+1 = 3.
     */
    public static enum OrientationMode implements Comparable {
        Portrait(0),
    	LandscapeRight(0+1),
    	LandscapeLeft(1+1),
    	PortraitUpsideDown(2+1)
       ;
       public int get() {return _value;}
       private int _value;
       private OrientationMode(int v) {_value = v;}
       public boolean equal(int val) {return _value == val;}
    }

    /**
     * Flash modes: Off 0, On 1, Auto 2.
     */
    public static enum VideoDeviceFlashFlags implements Comparable {
        VideoDevice_FlashOff(0),
        VideoDevice_FlashOn(0 + 1),
        VideoDevice_FlashAuto(0 + 2);

        public int get() { return _value;}
        private final int _value;
        VideoDeviceFlashFlags(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Torch modes use the same 0, 1, 2 layout as the flash flags: Off, On, Auto.
     */
    public static enum VideoDeviceTorchFlags implements Comparable {
        VideoDevice_TorchOff(0),
        VideoDevice_TorchOn(0 + 1),
        VideoDevice_TorchAuto(0+2);

        public int get() { return _value;}
        private final int _value;
        VideoDeviceTorchFlags(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * Six statuses 0 to 5. Stopped, Stopped_ByVoip and Stopped_StartFail hold separate values, 3,
     * 4 and 5.
     */
    public static enum DeviceStatus implements Comparable {
        DeviceStatus_Started(0),
        DeviceStatus_Resumed(0 + 1),
        DeviceStatus_Paused(0 + 2),
        DeviceStatus_Stopped(0 + 3),
        DeviceStatus_Stopped_ByVoip(0 + 4),
        DeviceStatus_Stopped_StartFail(0 + 5);

        public int get() { return _value;}
        private final int _value;
        DeviceStatus(int e) { _value = e; }
        public boolean equal(int val) { return _value==val; }
    }

    /**
     * None is 0, followed by HTTP 1, HTTPS 2, SOCKS4 3 and SOCKS5 4.
     */
    public static enum ProxyType implements Comparable {
        ProxyType_None(0),
        ProxyType_HTTP(0 + 1),
        ProxyType_HTTPS(0 + 2),
        ProxyType_SOCKS4(0 + 3),
        ProxyType_SOCKS5(0 + 4);

        public int get() { return _value; }
        private final int _value;
        ProxyType(int e) { _value = e; }
        public boolean equal(int val) { return _value == val; }
    }

    /**
     * Eleven statuses numbered 0 through 10. The Destroyed_* group occupies 5 to 10.
     */
    public static enum SnapRecordingStatus implements Comparable {
        SnapRecording_Started(0),
        SnapRecording_Started_Reencoding(0 + 1),
        SnapRecording_Competion_Forced(0 + 2),
        SnapRecording_Progress(0+3),
        SnapRecording_Ready(0+4),
        SnapRecording_Destroyed_ByUser(0+5),
        SnapRecording_Destroyed_NoSession(0 + 6),
        SnapRecording_Destroyed_SessionClosed(0 + 7),
        SnapRecording_Destroyed_CreateError(0 + 8),
        SnapRecording_Destroyed_CameraFailed(0 + 9),
        SnapRecording_Destroyed_Error(0 + 10)
        ;

        public int get() { return _value; }
        private final int _value;
        SnapRecordingStatus(int e) { _value = e; }
        public boolean equal(int val) { return _value == val; }
    }

    /**
     * Snap modes 0 to 2, each offset from SNAP_HIGH_RATE_FOR_REENCODE.
     */
    public static enum VoipSnapMode implements Comparable {
        SNAP_HIGH_RATE_FOR_REENCODE(0),
        SNAP_LOW_RATE_FOR_TRANSFER(SNAP_HIGH_RATE_FOR_REENCODE.get()+1),
        SNAP_SMALL_SIZE_FOR_PTS(SNAP_HIGH_RATE_FOR_REENCODE.get()+2);

        public int get() { return _value; }
        private final int _value;
        VoipSnapMode(int e) { _value = e; }
        public boolean equal(int val) { return _value == val; }
    }

    /**
     * Success 0, Canceled 1, Failed 2.
     */
    public static enum MaskLoadStatus implements Comparable {
        MaskLoad_Success(0),
        MaskLoad_Canceled(MaskLoad_Success.get()+1),
        MaskLoad_Failed(MaskLoad_Success.get()+2);

        public int get() { return _value; }
        private final int _value;
        MaskLoadStatus(int e) { _value = e;}
        public boolean equal(int val) { return _value == val; }
    }
}
