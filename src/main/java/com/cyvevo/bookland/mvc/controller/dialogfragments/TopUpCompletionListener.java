/*
 * Callback through which a finished top-up hands its TopUpResult back.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

public interface TopUpCompletionListener {
    void onTopUpComplete(TopUpResult result);
}
