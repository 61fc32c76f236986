/*
 * Binds to GeneratorThumbnailService on construction and exposes its GeneratorThumbnail interface
 * once connected. A one-shot latch, counted down by connect, disconnect or release, lets prepare
 * block until the binding settles. prepare must not run on the main thread, where the connection
 * callback is delivered. Unlike BooksRequestClient, it opens and closes no database.
 */
package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public class ThumbGeneratorClient {
	public ThumbGeneratorClient(Context context) {
		bind(context);
	}

	private GeneratorThumbnail mGeneratorThumbnail;
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mGeneratorThumbnail = null;
			mLatch.countDown();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A null stub is stored here as well, so getGeneratorThumbnail can return null even
			// after prepare.
			mGeneratorThumbnail = GeneratorThumbnail.Stub.asInterface(service);
			mLatch.countDown();
		}
	};
	
	private CountDownLatch mLatch = new CountDownLatch(1);

	private boolean mBound;
	
	public void prepare() {
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	public void release(Context context) {
		unbind(context);
		mLatch.countDown();
	}

	public GeneratorThumbnail getGeneratorThumbnail() {
		return mGeneratorThumbnail;
	}
	
	private void bind(Context context) {
		Intent intent = new Intent(GeneratorThumbnailService.ACTION_BIND_THUMBNAIL_GENERATOR);
		intent.setClass(context, GeneratorThumbnailService.class);
		mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * When the last client unbinds, the service kills its own process in onUnbind, so its cached
	 * generators do not outlive their callers.
	 */
	private void unbind(Context context) {
		if (mBound) {
			context.unbindService(mConnection);
			mBound = false;
		}
	}
}
