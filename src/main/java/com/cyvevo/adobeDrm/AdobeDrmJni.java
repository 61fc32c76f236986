/*
 * Loads the native DRM library once when the class is loaded. Each fulfilment request is then sent
 * to native code, with the .acsm URI as a string and this instance's callback.
 */
package com.cyvevo.adobeDrm;

import android.net.Uri;

/** The Adobe DRM engine (native library adobedrm_jni); it answers through the callback. */
public class AdobeDrmJni {

	static {
		System.loadLibrary("adobedrm_jni");
	}

	private final AdobeDrmMessageCallBack mCallBack;

	public AdobeDrmJni(AdobeDrmMessageCallBack callBack) {
		mCallBack = callBack;
	}

	/** Fulfils the licence of an .acsm; false when the licence service refuses it. */
	public boolean fulfilmentAdobeDRM(Uri acsmFile) {
		return fulfilment0(acsmFile.toString(), mCallBack);
	}

	private static native boolean fulfilment0(String acsmUri, AdobeDrmMessageCallBack callBack);
}
