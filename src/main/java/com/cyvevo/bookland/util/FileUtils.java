/*
 * Static file helpers that find a book's downloaded file through the book database manager, pick
 * and create the app cache folder, delete folders recursively, rename and copy files, read a
 * stream into a string and locate a per-user DRM folder. The methods keep no state. Closing goes
 * through safeClose, which logs an IOException rather than throwing it.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Environment;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.books.GlobalUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

	public final static String FOLDER_CACHE = ".cache/";

	/**
	 * For example, item "book" and file "a.epub" give "book_a.epub".
	 */
	public static String getItemFileName(String itemName, String fileName) {
		return itemName + "_" + fileName;
	}

	public static boolean isItemFileExist(ItemShort item, boolean isSample) {
		return getItemFile(item, isSample) != null;
	}

	/**
	 * Looks the item up by id in the book database and asks the result for its sample or full
	 * file; isItemFileExist treats a null result as no file.
	 */
	public static File getItemFile(ItemShort item, boolean isSample) {
		return ManagersFactory.getBookRequestDbManager().getBooksFromStore(item.getId(), null)
				.getBookFile(isSample);
	}

	public static boolean deleteFileFromDB(File file) {
		return ManagersFactory.getBookRequestDbManager().deleteFileFromDb(file);
	}

	/**
	 * Prefers the external cache when storage is mounted and the context has one, otherwise uses
	 * the internal cache; the folder is created if it is absent.
	 */
	public static File getAppCacheFolder() {
		Context c = ApplicationContainer.getContext();
		File dir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				&& c.getExternalCacheDir() != null) {
			dir = new File(c.getExternalCacheDir(), FOLDER_CACHE);
		} else {
			dir = new File(c.getCacheDir(), FOLDER_CACHE);
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * Empties the folder but keeps it; subfolders are removed through deleteFolder.
	 */
	public static void deleteFolderContent(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
	}

	/**
	 * Works depth-first, removing children before the folder, because File.delete does not remove
	 * a non-empty directory. A null listFiles result (not a directory, or unreadable) skips
	 * straight to deleting the path itself.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Throws IllegalArgumentException when the source is not a regular file; whether renameTo
	 * succeeded is not reported.
	 */
	public static void renameFile(String fromFileName, String toFileName) {
		File fromFile = new File(fromFileName);
		if (!fromFile.isFile()) {
			throw new IllegalArgumentException();
		}

		File tofile = new File(toFileName);

		fromFile.renameTo(tofile);
	}

	/**
	 * Reads line by line and joins the lines with no separator, so "a\nb" becomes "ab". The
	 * interrupt flag is checked before reading and after each line so a cancelled worker stops
	 * early, and both readers are closed in every case.
	 */
	public static String streamToString(InputStream is) throws IOException, InterruptedException {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			if (Thread.currentThread().isInterrupted()) {
				Thread.currentThread().interrupt();
				throw new InterruptedException();
			}
			String line;
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				if (Thread.currentThread().isInterrupted()) {
					Thread.currentThread().interrupt();
					throw new InterruptedException();
				}
				sb.append(line);
			}
		} finally {
			safeClose(is);
			safeClose(br);
		}
		return sb.toString();
	}

	public static void safeClose(Closeable closable) {
		if (closable != null) {
			try {
				closable.close();
			} catch (IOException e) {
				OSTLogger.e("Can not close " + closable, e);
			}
		}
	}

	public static boolean isFileExist(File file) {
		return file.exists() && !file.isDirectory();
	}

	public static boolean isFileExist(String fileName) {
		return isFileExist(new File(fileName));
	}

	/**
	 * Any existing target is deleted first; copy failures are logged, not thrown, so the method
	 * returns normally either way.
	 */
	public static void copy(String pathFrom, String pathTo) {
		if (isFileExist(pathTo)) {
			new File(pathTo).delete();
		}
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(new File(pathFrom));
			out = new FileOutputStream(new File(pathTo));
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			OSTLogger.e("Can't copy file from " + pathFrom + " to " + pathTo);
		} finally {
			safeClose(in);
			safeClose(out);
		}
	}

	/**
	 * Each user's folder is named by the SHA-1 hex of the email, under the base DRM folder. A null
	 * email is treated as an empty one, and the method returns null when no base folder is
	 * available.
	 */
	public static File getDrmFolder(String email) {
		String userId = email != null ? email : "";
		File mainDir = GlobalUtils.getBaseDrmDownloadFolder();
		return mainDir != null ? new File(mainDir, StringUtils.encryptSHA1(userId)) : null;
	}
}
