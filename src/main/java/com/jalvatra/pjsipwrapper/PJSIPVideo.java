/*
 * Tracks the state of each native video stream and relays frames between the camera, the native
 * layer and a Java renderer. Native code reports each stream's lifecycle through the private
 * callbacks, which store one StreamState value per device in sCaptureStreamState or
 * sRendererStreamState. onFrameCaptured() passes camera frames to PJSIPWrapper only while capture
 * is running, and renderVideoFrameCallback() hands decoded frames to the registered listener
 * unless rendering is stopped. setLocalVideoSettings() reloads size, frame rate and bitrate
 * through initVideo() and sends them to the native layer while neither stream is running.
 */
package com.jalvatra.pjsipwrapper;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.settings.SettingsManagerImpl;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

public class PJSIPVideo {
	
	/**
	 * Device numbers passed to the state callbacks; any other value leaves both states unchanged.
	 */
	private class VideoDevice {
		public static final int ANDROID_CAPTURER = 0;
		public static final int ANDROID_RENDERER = 1;
	}
	
	/**
	 * Each state is assigned whole, never ORed, so a state field holds exactly one of these values
	 * and the bit tests below act as equality checks.
	 */
	public class StreamState {
		
		public static final int STREAM_DESTROYED = 0;
		public static final int STREAM_INITED    = 1;
		public static final int STREAM_CREATED   = 1 << 1;
		public static final int STREAM_RUNNING   = 1 << 2;
		public static final int STREAM_STOPPED   = 1 << 3;
	}
	
	public interface IncomingVideoFrameListener { 
	
		void renderFrame(int[] buffer, int width, int height);
	}
	

	private static int sCaptureStreamState  = StreamState.STREAM_DESTROYED;
	private static int sRendererStreamState = StreamState.STREAM_DESTROYED;
	
	private static IncomingVideoFrameListener sIncomingVideoFrameListener;
	
	private static PJSIPVideo sInstance = null;
	
	private static int sLocalWidth;
	private static int sLocalHeight;
	private static int sLocalFps;
	private static int sLocalBitrate;
	
	
	public static void setVideoRenderListener(IncomingVideoFrameListener listener) {
		sIncomingVideoFrameListener = listener;
	}
	
	/**
	 * Creates the instance lazily under a lock on the SettingsManagerImpl class object; it holds
	 * no state of its own, since every field is static.
	 */
	public static PJSIPVideo getInstance() {
		synchronized(SettingsManagerImpl.class) {
			if(sInstance == null) {
				sInstance = new PJSIPVideo();
			}
		}
		return sInstance;
	}
	
	/**
	 * Copies the video size, fps and bitrate from the application settings into the static fields
	 * that setLocalVideoSettings() sends to the native layer.
	 */
	public static void initVideo() {
		Log.d("PJSIPVideo.initVideo()");
		
		PJSIPVideo.getInstance();
		AndroidSettings settings = VippieApplication.getSettings();
		Settings.VideoSize videoSize = settings.getVideoSize();
				
		Log.v("PJSIPVideo: initVideo(): " + videoSize.width + "x" + videoSize.height + "fps: " + 
				settings.getVideoFPS() + ", bps: " + settings.getVideoBPS());
				
		sLocalWidth   = videoSize.width;
		sLocalHeight  = videoSize.height;
		sLocalFps     = settings.getVideoFPS() ;
		sLocalBitrate = settings.getVideoBPS();
	}
	
	/* Stream state callbacks, invoked from native code */
	
	private static void init(int device) {

		if (device == VideoDevice.ANDROID_CAPTURER) {
			sCaptureStreamState = StreamState.STREAM_INITED;
		}
		
		if (device == VideoDevice.ANDROID_RENDERER) {
			sRendererStreamState = StreamState.STREAM_INITED;
		}
		
	}
	
	static private void close(int device) {
		
		if (device == VideoDevice.ANDROID_CAPTURER) {
			sCaptureStreamState = StreamState.STREAM_DESTROYED;
		}
		
		if (device == VideoDevice.ANDROID_RENDERER) {
			sRendererStreamState = StreamState.STREAM_DESTROYED;
		}
		
	}
	
	private static void start(int device) {
		
		if (device == VideoDevice.ANDROID_CAPTURER) {
			sCaptureStreamState = StreamState.STREAM_RUNNING;
		}
		
		if (device == VideoDevice.ANDROID_RENDERER) {
			sRendererStreamState = StreamState.STREAM_RUNNING;
		}
		
	}
	
	private static void stop(int device) {
		// device parameter selects which stream is stopped.
		if (device == VideoDevice.ANDROID_CAPTURER) {
			sCaptureStreamState = StreamState.STREAM_STOPPED;
		}
		
		if (device == VideoDevice.ANDROID_RENDERER) {
			sRendererStreamState = StreamState.STREAM_STOPPED;
		}
	}
	
	private static void streamCreatedCallback(int device) {

		if (device == VideoDevice.ANDROID_CAPTURER) {
			sCaptureStreamState = StreamState.STREAM_CREATED;
		}
		
		if (device == VideoDevice.ANDROID_RENDERER) {
			sRendererStreamState = StreamState.STREAM_CREATED;
		}
		
	}	
	
	//
	// Called from native code only
	//
    public static void renderVideoFrameCallback(int[]buffer, int width, int height)
	{        
    	if(sIncomingVideoFrameListener != null) {
    		// Frames pass in every state except STOPPED, including INITED, CREATED and DESTROYED;
    		// with no listener they are dropped.
    		if((sRendererStreamState & StreamState.STREAM_STOPPED) != 0) {
    			return;
    		}
    		sIncomingVideoFrameListener.renderFrame(buffer, width, height);
    	}
    }
  
    
    public static void onFrameCaptured(byte[] data, int w, int h, int rotation) {
        // Capture frames go out only in the RUNNING state, because STREAM_RUNNING (4) is a bit
        // that no other state value contains.
        if ((sCaptureStreamState & StreamState.STREAM_RUNNING) != 0 && data != null) {
            PJSIPWrapper.pushVideoFrameToStream(data, w, h, rotation);
        }
    }

	/**
     * Applies local video settings unless a stream is already running.
     */
    public static void setLocalVideoSettings() {
	
		// Tests equality with RUNNING only, so states such as CREATED or STOPPED still let the
		// settings be reapplied.
		if(sCaptureStreamState == StreamState.STREAM_RUNNING ||
		   sRendererStreamState == StreamState.STREAM_RUNNING) {
			return;
		}
			
		initVideo();
		
		PJSIPWrapper.setLocalVideoSettings(sLocalWidth, sLocalHeight, sLocalFps, sLocalBitrate,
				 VippieApplication.isWifiConectionActive());
		
    }        
}
