/*
 * Binds to ReaderDataService for the BooksRequest interface as soon as it is constructed, and lets
 * a caller block until the binding settles. The connection callbacks fill mBooksRequest and count
 * down a one-shot latch; prepare waits on that latch and then opens the database, while release
 * closes it and unbinds. Call prepare off the main thread, because connection callbacks are
 * delivered on the main thread and awaiting there would block forever.
 */
package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

public class BooksRequestClient {
	public BooksRequestClient(Context context) {
		bind(context);
	}
	
	private BooksRequest mBooksRequest;
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBooksRequest = null;
			mLatch.countDown();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BooksRequest bookR = BooksRequest.Stub.asInterface(service);
			// A null stub leaves any earlier value in place; the latch is counted down either way,
			// so prepare does not hang.
			if (bookR != null) mBooksRequest = bookR;
			mLatch.countDown();
		}
	};
	
	private CountDownLatch mLatch = new CountDownLatch(1);

	private boolean mBound;
	
	/**
	 * Waits for a connect, a disconnect or release, then asks the service to open its database.
	 * The latch counts from one, so later calls return at once. If bindService failed, no callback
	 * ever arrives, and only release lets this return.
	 */
	public void prepare() {
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		if (mBooksRequest != null)
			try {
				mBooksRequest.openDb(new RpcErrorState());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}
	
	public BooksRequest getBooksRequest() {
		return mBooksRequest;
	}
	
	public void release(Context context) {
		if (mBooksRequest != null)
			try {
				mBooksRequest.closeDb(new RpcErrorState());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		unbind(context);
		// Releases any thread still blocked in prepare, for example when the service never
		// connected.
		mLatch.countDown();
	}

	private void bind(Context context) {
		Intent intent = new Intent(context, ReaderDataService.class);
		intent.setAction("com.elefant.reader2.books.dataholder.action.BIND_BOOK_REQUEST");
		// mBound records whether bindService succeeded, so unbind only calls unbindService for a
		// binding that was actually made.
		mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbind(Context context) {
		if (mBound) {
			context.unbindService(mConnection);
			mBound = false;
		}
		mBooksRequest = null;
	}

}
