/*
 * createBundle returns a new, empty Bundle on each call.
 */
package com.cyvevo.readrate;

import android.os.Bundle;

/**
 * The book a ReadRate screen is opened for, passed as the "rr.extra.bundle1" extra.
 */
public class RRBookIdRequest {

	public Bundle createBundle() {
		return new Bundle();
	}
}
