/*
 * Produces book cover thumbnails in two ways. Bound clients call the binder method generate and
 * get encoded image bytes from a JniThumbnailGenerator, which is either used once or cached per
 * calling process. Start commands with ACTION_GENERATE_THUMB_APPWIDGET are queued to a background
 * HandlerThread. That thread renders covers for the widget's CoverProvider rows that still lack a
 * cover path, draws each cover on a nine-patch shadow, saves it as a PNG in a private directory
 * and records the path. It then broadcasts the caller's ready intent and stops that start id.
 * Cached generators are released on unbind, on destroy, and after a widget job when no client is
 * bound.
 */
package com.cyvevo.books.dataholder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.SparseArray;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.Log;
import com.cyvevo.books.R;
import com.cyvevo.bookshelf.lib.BookT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneratorThumbnailService extends Service {

	private static final int MSG_GENERATE_THUMB_APPWIDGET = 1;
	private static final int MSG_QUIT = 2;

	/**
	 * Shadow bitmap decoded from the cover_shadow resource; generateAndSaveBitmap relies on it
	 * carrying nine-patch chunk data.
	 */
	private Bitmap mNinePatchCover;
	private File mDirectoryThumbnail;
	/**
	 * Generators for bound callers, keyed by calling pid. Binder threads, the handler thread and
	 * the lifecycle callbacks all touch this array, so it is guarded by synchronizing on the array
	 * itself.
	 */
	private final SparseArray<JniThumbnailGenerator> mGenerators = new SparseArray<JniThumbnailGenerator>();

	private Handler mHandler;

	/**
	 * Carries a start command's intent and ids to the handler thread; startId is needed later for
	 * stopSelf.
	 */
	private static class GenerationStruct {
		Intent intent;
		int startCommandFlags;
		int startId;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		mNinePatchCover = BitmapFactory.decodeResource(getResources(), R.drawable.cover_shadow);
		// Private app directory where widget thumbnails are written; the absolute paths of files
		// here are what gets stored as cover_path.
		mDirectoryThumbnail = getDir("appwidgets_thumbs", Context.MODE_WORLD_READABLE);
		// All widget work runs on this one looper thread, so jobs are processed one at a time, in
		// arrival order, and never on the main thread.
		HandlerThread ht = new HandlerThread("thumbgen_process_thread");
		ht.start();
		mHandler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_GENERATE_THUMB_APPWIDGET : {
						GenerationStruct gs = (GenerationStruct)msg.obj;
						generateForAppwidget(gs);
						Intent intent = gs.intent.getParcelableExtra("ready_intent");
						sendBroadcast(intent);
						// stopSelf(startId) stops the service only if this was the latest start
						// command, so jobs queued behind this one keep it alive.
						stopSelf(gs.startId);
						// Frees the cached per-pid generators if no client is bound any more.
						checkBindedProcesses();
					}
					break;
					case MSG_QUIT:
						// getLooper here is Handler.getLooper; quitting it ends the HandlerThread
						// after onDestroy.
						getLooper().quit();
					break;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_GENERATE_THUMB_APPWIDGET.equals(action)) {
				GenerationStruct gs = new GenerationStruct();
				gs.intent = intent;
				gs.startCommandFlags = flags;
				gs.startId = startId;
				Message.obtain(mHandler, MSG_GENERATE_THUMB_APPWIDGET, gs).sendToTarget();
				// START_REDELIVER_INTENT makes the system resend this intent if the process dies
				// before stopSelf for this start id, so the job is retried rather than lost.
				return START_REDELIVER_INTENT;
			}
		}
		// Null intents and other actions are ignored and do not cause a restart.
		return START_NOT_STICKY;
	}

	private void releaseAllGenerators() {
		synchronized (mGenerators) {
			for (int i = 0; i < mGenerators.size(); i++) {
				JniThumbnailGenerator gen = mGenerators.valueAt(i);
				if (gen != null) gen.release();
			}
			mGenerators.clear();
		}
	}

	@Override
	public void onDestroy() {
		releaseAllGenerators();
		// Drops widget jobs still waiting in the queue. A job that is already running finishes,
		// and MSG_QUIT, queued after it, then ends the thread.
		mHandler.removeMessages(MSG_GENERATE_THUMB_APPWIDGET);
		mHandler.sendEmptyMessage(MSG_QUIT);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		releaseAllGenerators();
		// onUnbind runs once all clients have unbound; the service then kills its own process.
		android.os.Process.killProcess(android.os.Process.myPid());

		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("cyvevo_binder", "generator onBind intent =" + intent);
		return mBinder;
	}

	private GeneratorThumbnail.Stub mBinder = new GeneratorThumbnail.Stub() {
		@Override
		public byte [] generate(String path, int w, int h, boolean removeAfterCreate)
			throws RemoteException {
			// A one-off request uses a fresh generator that is released right after, leaving the
			// per-pid cache untouched.
			if (removeAfterCreate) {
				JniThumbnailGenerator gen = new JniThumbnailGenerator();
				byte[] ret = gen.generate(path, w, h);
				gen.release();
				return ret;
			}
			// One generator is kept per calling process. Binder threads and releaseAllGenerators
			// share the array, and a generator is not released while it generates.
			int pid = getCallingPid();
			synchronized (mGenerators) {
				JniThumbnailGenerator gen = mGenerators.get(pid);
				if (gen == null) {
					gen = new JniThumbnailGenerator();
					mGenerators.put(pid, gen);
				}
				return gen.generate(path, w, h);
			}
		}
	};

	private void generateForAppwidget(GenerationStruct gs) {
		Intent intent = gs.intent;
		// The component selects which widget's rows in CoverProvider are filled.
		ComponentName cn = intent.getParcelableExtra("component");
		ContentResolver cr = getContentResolver();
		List<Long> ids = new ArrayList<Long>();
		String componentName = cn.flattenToString();
		// Collects the ids of this widget's books that still lack a cover, so books already
		// rendered are skipped.
		Cursor cursor = cr.query(CoverProvider.DATA_URI, new String[] {"book_id"},
			"component_name = ? AND cover_path IS NULL", new String [] {componentName}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		CoverSizes cs = intent.getParcelableExtra("cs");
		JniThumbnailGenerator gen = new JniThumbnailGenerator();
		// Only books that appear both in the extra and in the query result are rendered. One
		// generator is shared by the whole batch and released at the end.
		for (Parcelable p : intent.getParcelableArrayExtra("books")) {
			BookT book = (BookT)p;
			long bid = book.getId();
			if (ids.contains(bid)) {
				String path = generateAndSaveBitmap(book, gen, cs);
				// A failed render leaves cover_path null, so a later job for the same component
				// picks the book up again.
				if (path != null) {
					ContentValues values = new ContentValues();
					values.put("cover_path", path);
					cr.update(CoverProvider.DATA_URI, values, "book_id = ? AND component_name = ?",
							new String[] {Long.toString(bid), componentName});

				}
			}
		}
		gen.release();
	}

	private String generateAndSaveBitmap(BookT book, JniThumbnailGenerator gen, CoverSizes cs) {
		// Books with a non-zero error count are skipped and get no thumbnail.
		if (book.getErrorCount() != 0) return null;
		byte[] dataImage = null;
		Bitmap bitmap = null;
		// Tries each path in order and stops at the first one whose generated bytes decode to a
		// bitmap; if none does, the method returns null.
		for (String p : book.getPaths()) {
			dataImage = gen.generate(p, cs.w, cs.h);
			if (dataImage != null) {
				bitmap = BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);
				if (bitmap != null) break;
			}
		}
		if (bitmap == null) return null;
		Bitmap.Config cfg = bitmap.getConfig();
		// getConfig can return null for some bitmaps, and RGB_565 is then used for the new
		// bitmaps.
		if (cfg == null) cfg = Bitmap.Config.RGB_565;

		final int OFFSET_LEFT = 4;
		final int OFFSET_TOP = 3;

		//Very low images: center them vertically on a white background of the icon's height.
		if (bitmap.getHeight() < (cs.h / 3)) {
			// Example: with cs.h 300, a 200x80 image (80 < 100) becomes a 200x300 white bitmap
			// with the image drawn at y = (300 - 80) / 2 = 110.
			Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), cs.h, cfg);
			Canvas c = new Canvas(b);
			c.drawColor(Color.WHITE);
			c.drawBitmap(bitmap, 0, (cs.h - bitmap.getHeight()) / 2, null);
			bitmap.recycle();
			bitmap = b;
		}
		// The output is 8 px wider and 8 px taller than the cover. Horizontally there are 4 px on
		// each side; vertically the cover sits 3 px from the top, leaving 5 px below. For example,
		// a 200x300 cover gives a 208x308 image.
		Bitmap ret = Bitmap.createBitmap(bitmap.getWidth() + OFFSET_LEFT * 2, bitmap.getHeight() + 8, cfg);

		Canvas canvas = new Canvas(ret);
		//Draw shadow with ninepatch
		NinePatch np = new NinePatch(mNinePatchCover, mNinePatchCover.getNinePatchChunk(),"XML 9-patch");
		// The nine-patch is stretched over the whole output before the cover is drawn, so the
		// cover sits over its middle and the shadow remains in the margins.
		np.draw(canvas, new Rect(0, 0, ret.getWidth(), ret.getHeight()));

		//Draw cover on shadow
		canvas.drawBitmap(bitmap, OFFSET_LEFT, OFFSET_TOP, null);

		String path = addBitmap(ret, cs);
		ret.recycle();
		bitmap.recycle();
		return path;
	}

	private String addBitmap(Bitmap b, CoverSizes cs) {
		// The file is named by the current time in milliseconds.
		String path = mDirectoryThumbnail.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
		try {
			bitmapToFile(b, new File(path));
		} catch (IOException e) {
			// A write failure yields null, which generateForAppwidget treats as no cover.
			path = null;
		}
		return path;
	}

	private void bitmapToFile(Bitmap bitmap, File file) throws IOException{
	    // The whole image is encoded into memory first and then written in one call; the stream is
	    // closed even if the write throws.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
	    byte[] bitmapdata = bos.toByteArray();
	    FileOutputStream fos;

	    fos = new FileOutputStream(file);
		try {
			fos.write(bitmapdata);
		} finally {
			fos.close();
		}

	}

	public static final String ACTION_BIND_THUMBNAIL_GENERATOR = "com.elefant.reader2.books.dataholder.action.BIND_THUMBNAIL_GENERATOR";
	public static final String ACTION_GENERATE_THUMB_APPWIDGET = "com.elefant.reader2.books.dataholder.action.GENERATE_THUMB_APPWIDGET";

	public static Intent createGenerationAppwIntent(Context context, BookT[] books, CoverSizes cs,
		ComponentName component, Intent readyBroadfcastIntent) {
		// Returns null when books is null or empty, so callers must check the result before
		// starting the service.
		Intent intent = null;
		if (books != null && books.length != 0) {
			intent = new Intent(ACTION_GENERATE_THUMB_APPWIDGET);
			intent.setClass(context, GeneratorThumbnailService.class);
			intent.putExtra("books", books);
			intent.putExtra("cs", cs);
			intent.putExtra("ready_intent", readyBroadfcastIntent);
			intent.putExtra("component", component);
		}
		return intent;
	}

	/**
	 * Looks for this service among up to 1000 running services. If its clientCount is zero,
	 * meaning no client is bound, it releases all cached generators; if the service is not found,
	 * nothing happens.
	 */
	private void checkBindedProcesses() {
		ComponentName cn = new ComponentName(this, GeneratorThumbnailService.class);
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(1000);
		for (ActivityManager.RunningServiceInfo rsi : services) {
			if (cn.equals(rsi.service)) {
				if (rsi.clientCount == 0) releaseAllGenerators();
				break;
			}
		}
	}

}
