// Stand-in for the book reader (a renderer, not rebuilt here): it shows which file it was asked to open.
package com.cyvevo.bookviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ReaderActivity extends Activity {

	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mText = new TextView(this);
		setContentView(mText);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		mText.setText("Reader stand-in opened " + intent.getData() + " (" + intent.getType() + ")");
	}
}
