/*
 * Wraps a binding to ReaderDataService for the IDataHolderService interface, made through the
 * application from GlobalUtils. bind and unbind manage the binding, and the connection callbacks
 * set or clear mIDataHolderService. Each remote call (string put, get and remove, plus two
 * analytics sends) runs only while both the bound flag and the interface are set. Each call logs a
 * RemoteException and reports success as a boolean or a non-null value. Because binding is
 * asynchronous, calls made before onServiceConnected arrives do nothing and report failure.
 */
package com.cyvevo.books.dataholder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

public class DataHolderConnector {
	private static final String TAG = "DataHolderConnector";

	/**
	 * Key to store in service a path to scan
	 */
	public static final String BACKUP_KEY = "scan.filePath";
	
	/**
	 * Set on connect and cleared on disconnect. It can be null while mBoundDataHolderService is
	 * still true, which is why every call checks both.
	 */
	private IDataHolderService mIDataHolderService;
	private boolean mBoundDataHolderService = false;
	
	public void bind() {
			try {
				Application app = GlobalUtils.getApplication();
				
				Intent intent = new Intent("com.elefant.reader2.books.dataholder.action.BIND_DATA_HOLDER",
						null, app, ReaderDataService.class);
				// bindService only starts the binding; mIDataHolderService stays null until the
				// connection callback runs, so calls made right after bind return false or null.
				mBoundDataHolderService = app.bindService(intent, mDataHolderServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				// Any exception, including one from a null application, is logged, and the bound
				// flag is left unchanged.
				Log.e(TAG, e, "Error while binding service");
			}
	}

	public void unbind() {
			try {
				Application app = GlobalUtils.getApplication();
				// Unbinds only if bind succeeded. mIDataHolderService is not cleared here, but
				// later calls still do nothing because the flag becomes false.
				if (mBoundDataHolderService) {
					app.unbindService(mDataHolderServiceConnection);
					mBoundDataHolderService = false;
				}
			} catch (Exception e) {
				Log.e(TAG, e, "Error while binding service");
			}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mDataHolderServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding itself stays until unbind.
			mIDataHolderService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIDataHolderService = IDataHolderService.Stub.asInterface(service);
			// Also sets the bound flag, so the flag is true whenever a connection is live.
			mBoundDataHolderService = true;
		}
	};
	
	public boolean putString(String key, String data) {
		boolean ret = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.putString(key, data);
				ret = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "putStringDataHolder - RemoteException");
			}
		}
		return ret;
	}
	
	public String getString(String key) {
		// Returns null when not connected, when the remote call throws, and when the service
		// itself returns null, so callers cannot tell these cases apart.
		String ret = null;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				ret = mIDataHolderService.getString(key);
			} catch (RemoteException e) {
				Log.e(TAG, e, "getStringDataHolder - RemoteException");
			}
		}
		return ret;
	}
	
	public boolean removeString(String key) {
		boolean ret = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.removeString(key);
				ret = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "removeStringDataHolder - RemoteException");
			}
		}
		return ret;
	}

	public boolean sendGoogleAnaliticsEvent(String actionType, String actionText, String actionValue, Long count) {
		boolean ret = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				// A non-null count selects the remote variant that also sends a value; a null
				// count falls back to the event without one.
				if (count != null) mIDataHolderService.sendGoogleAnaliticsEvVal(actionType, actionText, actionValue, count);
				else mIDataHolderService.sendGoogleAnaliticsEvent(actionType, actionText, actionValue);
				ret = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "sendGoogleAnaliticsEvent - RemoteException");
			}
		}
		return ret;
	}

	/**
	 * Uses the same guard and error handling as the other calls; returns true only when the remote
	 * call completed without a RemoteException.
	 */
	public boolean sendGoogleAnaliticsTiming(String timingCateg, String timeName, String timeStamp, long time) {
		boolean ret = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.sendGoogleAnaliticsTiming(timingCateg, timeName, timeStamp, time);
				ret = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "sendGoogleAnaliticsTiming - RemoteException");
			}
		}
		return ret;
	}



}
