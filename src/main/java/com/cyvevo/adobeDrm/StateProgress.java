/*
 * The two phases a DRM fulfilment reports along with its progress.
 */
package com.cyvevo.adobeDrm;

public enum StateProgress {
	IN_PROGRESS, FINISHED
}
