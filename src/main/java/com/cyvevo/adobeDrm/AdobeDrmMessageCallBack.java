package com.cyvevo.adobeDrm;

/** What the Adobe DRM engine reports while it fulfils an .acsm licence. */
public interface AdobeDrmMessageCallBack {

	/** errMsg is "CODE details"; the code (e.g. E_...) names a string resource in lower case. */
	void errorMessageAdobeDrmCallback(String errMsg);

	/** value is the done fraction, 0..1. */
	void stateProgressChange(StateProgress state, float value);

	/** url's path is the fulfilled book file. */
	void downloadComplete(String url);
}
