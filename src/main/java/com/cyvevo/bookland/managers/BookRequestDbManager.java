/*
 * Keeps a reference-counted binding to ReaderDataService's books-request interface and runs book
 * database calls through it. Each bind() raises a shared count, and the first one starts
 * bindService; the connection callback later stores the remote proxy and opens the database. Each
 * unbind() lowers the count, and at zero it closes the database, unbinds and clears the proxy. The
 * query methods take the same lock as the binding code and return null or false while no proxy is
 * connected, so every bind() must be paired with one unbind().
 */
package com.cyvevo.bookland.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.io.File;
import java.util.HashMap;

public class BookRequestDbManager {
	
	/**
	 * Package-private, so only code in this package can create instances.
	 */
	BookRequestDbManager() {}
	
	public void bind() {
		synchronized (mBookRequestSync) {
			
			// A count of zero or less means nobody holds the binding; resetting it to 0 keeps
			// extra unbind() calls from pushing it negative.
			if (bindCount <= 0) {
				bindCount = 0;
				
				// Skips a second bindService while an earlier one is still pending (binded true)
				// or the proxy is already connected.
				if ((!binded) && (mBookRequest == null)) {
					Intent intent = new Intent(ApplicationContainer.getContext(), ReaderDataService.class);
					intent.setAction("com.elefant.reader2.books.dataholder.action.BIND_BOOK_REQUEST");
					// The proxy arrives later in onServiceConnected, so mBookRequest stays null
					// until then and the queries return null or false.
					binded = ApplicationContainer.getContext().bindService(intent, mBookRequestConnection, Context.BIND_AUTO_CREATE); 
				}
			}
			
			// The count rises even if bindService returned false, so the matching unbind() is
			// still needed.
			++bindCount;
		}
	}
	
	public void unbind() {
		synchronized (mBookRequestSync) {
			
			--bindCount;
			
			// Example: bind, bind, unbind leaves the count at 1 and the connection up; the next
			// unbind brings it to 0 and tears everything down.
			if (bindCount <= 0) {
				bindCount = 0;
				
				if (mBookRequest != null) {
					RpcErrorState errState = new RpcErrorState();
					try {
						// The database is closed while the proxy is still usable, before
						// unbindService; a RemoteException is only printed.
						mBookRequest.closeDb(errState);
						OSTLogger.d("Books DB was closed - errState: " + errState);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				// The binding stands from bindService until unbindService, whether or not the
				// service is connected at the moment.
				if (binded) {
					ApplicationContainer.getContext().unbindService(mBookRequestConnection);
				}
				// Clearing the proxy here makes the queries stop at once, without waiting for a
				// disconnect callback.
				mBookRequest = null;
				binded = false;
			}
		}
	}
	
	/**
	 * Returns null when not connected; otherwise it returns a holder whose sample and full entries
	 * each stay null if no matching book is found.
	 */
	public BooksFromStore getBooksFromStore(String id, String drmUdId) {
		BooksFromStore result = null;
		// Fast check without the lock; it is repeated inside because unbind or a disconnect can
		// clear the proxy in between.
		if (mBookRequest != null) {
			result = new BooksFromStore();
			BookT[] books = null;
			synchronized (mBookRequestSync) {
				if (mBookRequest == null) {
					return null;
				}
				
				RpcErrorState errState = new RpcErrorState();
				// Filters on the id tag; a null or empty id gives a null filter.
				SortFilterState sfState = createSortFilterState(id, drmUdId);
				try {
					// The count comes first so that all ids are fetched in one call, e.g. a count
					// of 2 gives getBooks(0, 2, ...).
					int count = mBookRequest.getCountBooks(sfState, true, errState);
					if (count > 0) {
						long[] bookIds = mBookRequest.getBooks(0, count, sfState, true, errState);
						if ((bookIds != null) && (bookIds.length > 0)) {
							books = mBookRequest.getRealBooksWithRealTags(bookIds, true, new String[] { "doc.tea.book_is_sample" }, errState);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// The returned array is walked outside the lock, since no remote call is made.
			if (books != null) {
				for (BookT book : books) {
					// A tag value of "true" marks a sample and anything else a full book; a later
					// book of the same kind replaces an earlier one until both slots are filled.
					if (book.getRealTag("doc.tea.book_is_sample").equals("true")) {
						result.sample = book;
					} else {
						result.full = book;
					}
					
					if ((result.sample != null) && (result.full != null)) {
						break;
					}
				}
			}
		}
		return result;
	}
	
	public boolean deleteFileFromDb(File file) {
		boolean isDeleted = false;
		
		// Returns false when the file is null, no proxy is connected or the remote call throws;
		// otherwise it returns the service's answer for the absolute path.
		if (mBookRequest != null && file != null) {
			synchronized (mBookRequestSync) {
				if (mBookRequest != null) {
					RpcErrorState errState = new RpcErrorState();
					try {
						isDeleted = mBookRequest.fileWasDeleted(file.getAbsolutePath(), true, errState);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return isDeleted;
	}

	private SortFilterState createSortFilterState(String id, String drmUdId) {
		SortFilterState result = null;
		
		if (! TextUtils.isEmpty(id)) {
			HashMap<String, String> sfMap = new HashMap<String, String>();
			sfMap.put("doc.bookland.book_id",  id);
			result = new SortFilterState().addTagMap(sfMap);
		}
		
		return result;
	}

	
	private BooksRequest mBookRequest;
	private Object mBookRequestSync = new Object();
	private boolean binded;
	/**
	 * Static, so the count is shared by all instances, while binded and mBookRequest belong to
	 * each instance.
	 */
	private static int bindCount;
	private ServiceConnection mBookRequestConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            // Only the proxy is cleared; binded and bindCount stay, so unbind() still calls
            // unbindService.
            synchronized(mBookRequestSync) {
                mBookRequest = null;
            }
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized(mBookRequestSync) {
                
            	// The database is opened on every connection, including reconnects after a
            	// disconnect.
            	mBookRequest = BooksRequest.Stub.asInterface(service);
                RpcErrorState errState = new RpcErrorState();
                try {
                	mBookRequest.openDb(errState);
                	OSTLogger.d("Books DB was opened - errState: " + errState);
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
        }
    };
}
