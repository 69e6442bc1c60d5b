/*
 * Enumerates the device's cameras once, briefly opening each one to record its facing,
 * orientation, preview sizes and top frame rate, then answers queries keyed by a generated unique
 * name. CreateVideoCaptureDeviceInfoAndroid builds an instance and runs init, so every query
 * method works on a filled deviceInfoList. The string from getCameraDeviceUid is the shared key:
 * GetCapabilityArray and prepareDevice match it exactly, while GetSupportedModes ignores case.
 * Static helpers turn the camera's frame-rate ranges, given in frames per second times 1000, into
 * a whole rate or into a range to request.
 */
package org.webrtc.videoengine;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

public class VideoCaptureDeviceInfoAndroid {
	private static String LOG_TAG = "vie@cap:dev_info";
	private boolean inited = false;

	private List<AndroidVideoCaptureDevice> deviceInfoList;
	private int id;

	/**
	 * One entry per camera that opened during init; nativeCapture stays 0 until prepareDevice
	 * stores a receiver in it.
	 */
	public class AndroidVideoCaptureDevice {
		public int index;
		public int cameraOrientation;
		public boolean frontCamera;
		public String deviceUniqueName;
		public CaptureCapabilityAndroid captureCapabilities[];
		public long nativeCapture;
	}

	/**
	 * Returns null when init kept no camera, so a non-null result always has at least one device.
	 */
	public static VideoCaptureDeviceInfoAndroid CreateVideoCaptureDeviceInfoAndroid(
			int in_id) {
		VideoCaptureDeviceInfoAndroid deviceInfoAndroid = new VideoCaptureDeviceInfoAndroid(
				in_id);
		boolean initialized = deviceInfoAndroid.init();
		Log.e(LOG_TAG, "CreateVideoCaptureDeviceInfoAndroid: result=" + initialized);
		return initialized ? deviceInfoAndroid : null;
	}

	/**
	 * The result is the lookup key for every later query, so its format must match in all callers;
	 * for example, camera 1 facing front at 270 degrees gives "Camera 1, Facing front
	 * orientation:270".
	 */
	private static String getCameraDeviceUid(int in_index, CameraInfo in_cameraInfo)
	{
		boolean front = in_cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
		return String.format("Camera %d, Facing %s orientation:%d", in_index,
				front ? "front" : "back", in_cameraInfo.orientation);
	}
	
	/**
	 * A second call returns true at once without enumerating the cameras again.
	 */
	private boolean init() {

		if (!inited) {
			inited = true;
		} else {
			return true;
		}

		Camera camera;
		deviceInfoList.clear();

		CameraInfo cameraInfo;

        Log.e(LOG_TAG, "init: cameras=" + Camera.getNumberOfCameras());
        
		// A camera that throws while its info is read, while it is opened or while its parameters
		// are read is skipped, and the loop moves on to the next index.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			try {
                Log.e(LOG_TAG, "trying to open " + i + " camera");
				AndroidVideoCaptureDevice newDevice = new AndroidVideoCaptureDevice();

				cameraInfo = new CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);
                Log.e(LOG_TAG, "got info for camera id=" + i);

				newDevice.index = i;
				newDevice.cameraOrientation = cameraInfo.orientation;
				newDevice.frontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

				newDevice.deviceUniqueName = getCameraDeviceUid(i, cameraInfo);

				// now open
				camera = Camera.open(i);
				addDeviceInfo(newDevice, camera.getParameters());
				camera.release();
				// The device is added only after its parameters were read and the camera released,
				// so every listed entry has a filled capability array.
				deviceInfoList.add(newDevice);

                Log.e(LOG_TAG, "init: camera (id=" + i + ") opened!");
			} catch (Exception e) {
				Log.e(LOG_TAG, "failed to open camera id=" + i);
				inited = false;
			}

		}

		// Overrides the false set in the catch block: init succeeds when at least one camera was
		// kept, even if others failed.
		inited = deviceInfoList.size() > 0;
        Log.e(LOG_TAG, "init opened device cnt=" + deviceInfoList.size());

		return inited;
	}

	/**
	 * Builds one capability per supported preview size, and each one gets the same device-wide
	 * maximum rate from getMaxFps.
	 */
	private void addDeviceInfo(AndroidVideoCaptureDevice newDevice,
			Camera.Parameters parameters) {


		List<Size> previewSizes = parameters
				.getSupportedPreviewSizes();

		int maxFps = getMaxFps(parameters);
		newDevice.captureCapabilities = new CaptureCapabilityAndroid[previewSizes
				.size()];

		for (int i = 0; i < previewSizes.size(); i++) {

			Camera.Size psize = previewSizes.get(i);
			CaptureCapabilityAndroid capture = new CaptureCapabilityAndroid();

			newDevice.captureCapabilities[i] = capture;

			newDevice.captureCapabilities[i].height = psize.height;
			newDevice.captureCapabilities[i].width = psize.width;

			newDevice.captureCapabilities[i].maxFPS = maxFps;
            Log.e(LOG_TAG, String.format("addDeviceInfo: device(%d): w=%d, h=%d, fps=%d", i, psize.width, psize.height, maxFps));
		}
	}

	/**
	 * Takes the highest upper bound of all ranges and divides it by 1000. For example, ranges
	 * {15000,30000} and {30000,30000} give 30. An empty list leaves 0 and yields 25.
	 */
	static int getMaxFps(Camera.Parameters params) {

        int maxFPS = 0;
        // getSupportedPreviewFpsRange() may return null
        List<int[]> listFPSRange = params.getSupportedPreviewFpsRange();
        if(listFPSRange != null){
	        for (int[] range : listFPSRange) {
	            if (maxFPS < range[1])
	                maxFPS = range[1];
	        }
        } else{
        	// ranges are given in fps * 1000; fall back to 25 fps
        	maxFPS = 25000;
        }
        
		return maxFPS > 0 ? maxFPS / 1000 : 25;
	}

	/**
	 * Picks the narrowest non-fixed range that contains the requested rate, and the first one wins
	 * on ties. A range with equal bounds is never chosen here.
	 */
	static int[] getIntervalForFps(Camera.Parameters params, int fps) {
		int[] fpsMax = new int[2];

		// The requested rate is scaled to the units of the ranges, so the log below prints the
		// scaled value.
		fps *= 1000;
		List<int[]> listFPSRange = params.getSupportedPreviewFpsRange();
		int[] maxRange = {0, 0};
		int fpsMaxHightest = 0;
        int minFps = Integer.MAX_VALUE;
        int[] minRange = {0, 0};
        int[] bestMatch = {0, 0};
		int fpsMaxDelta = Integer.MAX_VALUE;

		if (listFPSRange != null) {
			for (int[] range : listFPSRange) {
	            int delta = range[1] - range[0];
	            if(fpsMaxDelta > delta)
	            {
	                if ((range[0] <= fps) && (fps <= range[1]))
	                {
	                    // Fixed ranges are skipped. For example, with 30 fps requested and ranges
	                    // {7000,30000} and {30000,30000}, the result is {7000,30000}.
	                    if(range[0] != range[1])
	                    {
	                        fpsMaxDelta = delta;
	                        bestMatch[0] = range[0];
	                        bestMatch[1] = range[1];
	                    }
	                }
	            }
	            if(fpsMaxHightest < range[1])
	            {
	                fpsMaxHightest = range[1];
	                maxRange[0] = range[0];
	                maxRange[1] = range[1];
	            }
	            if(minFps > range[0])
	            {
	                minFps = range[0];
	                minRange[0] = range[0];
	                minRange[1] = range[1];
	            }
			}
		}

		// {0,0} doubles as the "not found" marker; if the range list is null, both fallbacks are
		// {0,0}, and that is what is returned.
		if((bestMatch[0] == 0) && (bestMatch[1] == 0)) {
            // no range contains the requested fps: pick the highest or the lowest range
            if(fps > (fpsMaxHightest / 2)) {
                bestMatch[0] = maxRange[0];
                bestMatch[1] = maxRange[1];
            }
            else
            {
                bestMatch[0] = minRange[0];
                bestMatch[1] = minRange[1];
            }
		}
		fpsMax = bestMatch;

		Log.e(LOG_TAG,
				String.format("getIntervalForFps: fps=%d, fpsMin=%d, fpsMax=%d",
						fps, fpsMax[0], fpsMax[1]));
		return fpsMax;
	}

	int GetNumberOfDevices() {
		return deviceInfoList.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	String GetDeviceUniqueName(int deviceNumber) {
		if (deviceNumber < 0 || deviceNumber >= deviceInfoList.size()) {
			return null;
		}
		else{
			return deviceInfoList.get(deviceNumber).deviceUniqueName;
		}
	}

	/**
	 * Returns null when no device has this exact name.
	 */
	CaptureCapabilityAndroid[] GetCapabilityArray(String deviceUniqueId) {
		
		CaptureCapabilityAndroid[] captureCapabilities = null;
		for (AndroidVideoCaptureDevice device : deviceInfoList) {
			if (device.deviceUniqueName.equals(deviceUniqueId)) {
				captureCapabilities = device.captureCapabilities;
				break;
			}
		}
		return captureCapabilities;
	}

	/**
	 * Stores the native receiver on the matching device entry, so it is shared by everyone holding
	 * that entry; the result is null when the name is unknown.
	 */
	AndroidVideoCaptureDevice prepareDevice(long in_nativeReceiver, String deviceUniqueId) {
		AndroidVideoCaptureDevice result = null;

		for (AndroidVideoCaptureDevice device : deviceInfoList) {
			if (device.deviceUniqueName.equals(deviceUniqueId)) {
				result = device;
				device.nativeCapture = in_nativeReceiver;
				break;
			}
		}
		
		if (result == null) {
			return null;
		}
			
		return result;
	}

	/**
	 * Closing is delegated to the instance returned by VideoCapture.Get().
	 */
	static void CloseDevice(AndroidVideoCaptureDevice in_device) {
		VideoCapture videoCapture = VideoCapture.Get();
		videoCapture.closeDevice(in_device);
	}

	private VideoCaptureDeviceInfoAndroid(int in_id) {
		id = in_id;
		deviceInfoList = new ArrayList<AndroidVideoCaptureDevice>();
	}
	
	/**
	 * Flags a caller can read to learn which flash and focus modes a camera offers; any flag not
	 * set in GetSupportedModes stays false.
	 */
	static class VideoCaptureSupportedMode {
        boolean flashModeOn = false;
        boolean flashModeAuto = false;
        boolean torchModeOn = false;
        boolean torchModeAuto = false;
        
		boolean focusModeManual = false;
		boolean focusModeLocked = false;
		boolean focusModeAuto = false;
		boolean focusModeContinuousAuto = false;

		public VideoCaptureSupportedMode() {}
        
	}
	
    /**
     * Gets parameters in one of two ways. With no VideoCapture instance, it opens cameras one by
     * one until one's generated name matches and releases each after use. Otherwise it asks the
     * instance for the parameters by name. It returns null if no parameters were found or anything
     * threw.
     */
    static VideoCaptureSupportedMode GetSupportedModes(String deviceUniqueId) {
    	VideoCapture videoCapture = VideoCapture.Get();
    	Log.e(LOG_TAG, "GetSupportedModes: videoCapture=" + videoCapture + ", deviceUid=" + deviceUniqueId);
    	Camera camera = null;
    	Camera.Parameters parameters = null;

    	try {
    		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {

    			CameraInfo cameraInfo = new CameraInfo();
    			Camera.getCameraInfo(i, cameraInfo);

       			if(videoCapture == null) {
    				camera = Camera.open(i);
            		if (deviceUniqueId.equalsIgnoreCase(getCameraDeviceUid(i, cameraInfo))) {
            			parameters = camera.getParameters();
            		}
            		camera.release();
        		} else {
            		parameters = videoCapture.getCameraParameters(deviceUniqueId);
        		}

        		if (parameters != null)
        			break;
    		}

            if(parameters != null)
            {
                VideoCaptureSupportedMode newMode = new VideoCaptureSupportedMode();

                String focusMode = parameters.getFocusMode();
                List<String> flashModes = parameters.getSupportedFlashModes();
    			List<String> supportedFocusModes = parameters.getSupportedFocusModes();

    			if(flashModes != null) {                
    				for (String mode : flashModes) {
    					if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)){
    						newMode.flashModeOn = true;
    					} else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)){
    						// ignore it
    					} else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)){
        					newMode.flashModeAuto = true;
    					} else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)){
    						newMode.torchModeOn = true;
    					};
    				}
    			};
    			
    			// Any usable flash mode counts as flash support. For example, modes
    			// {"off","torch"} set torchModeOn and therefore flashModeOn.
    			newMode.flashModeOn = newMode.flashModeOn ? true : (newMode.flashModeAuto || newMode.torchModeOn);
    			
    			if(supportedFocusModes != null) {
    				for (String mode : supportedFocusModes) {
    					if (mode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)){
    						newMode.focusModeAuto = true;
    					} else if (mode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_FIXED)){
    						// ignore it
    					} else if (mode
    							.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
    						// Both continuous video and continuous picture focus map to the same
    						// flag.
    						newMode.focusModeContinuousAuto = true;

    					} else if (mode
    							.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
    						newMode.focusModeContinuousAuto = true;
    					};
    				}
    			};

    			Log.e(LOG_TAG, "GetSupportedModes: flashMode = " + newMode.flashModeOn);
    			Log.e(LOG_TAG, "GetSupportedModes: supportedFocusMode = " + parameters.getFocusMode());

                return newMode;
            }

            return null;
    	} catch (Exception ex) {
			Log.e(LOG_TAG, "GetSupportedModes: error: " + ex.getMessage());
			return null;
		}
    }
    
}
