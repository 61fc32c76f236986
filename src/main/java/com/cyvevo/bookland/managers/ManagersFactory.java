/*
 * Creates each manager lazily, exactly once, using double-checked locking. The volatile fields let
 * the unlocked check see a fully made manager, and all four managers share the class lock. The
 * communication manager is built with the network manager, so its first use creates both.
 */
package com.cyvevo.bookland.managers;

import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.util.ApplicationContainer;

/**
 * The store's managers, one of each, made on first use with the application context.
 */
public class ManagersFactory {

	private static volatile CommunicationManager communicationManager;
	private static volatile PreferencesManager preferencesManager;
	private static volatile BookRequestDbManager bookRequestDbManager;
	private static volatile NetworkManager networkManager;

	public static CommunicationManager getCommunicationManager() {
		if (communicationManager == null) {
			synchronized (ManagersFactory.class) {
				if (communicationManager == null) {
					// getNetworkManager takes the same class lock again inside this block. Java
					// monitors allow this because they are reentrant.
					communicationManager = new CommunicationManager(ApplicationContainer.getContext(), getNetworkManager());
				}
			}
		}
		return communicationManager;
	}

	public static PreferencesManager getPrefferencesmanager() {
		if (preferencesManager == null) {
			synchronized (ManagersFactory.class) {
				if (preferencesManager == null) {
					preferencesManager = new PreferencesManager(ApplicationContainer.getContext());
				}
			}
		}
		return preferencesManager;
	}

	/**
	 * Bound to the books database service as soon as it is made; the binding connects
	 * asynchronously.
	 */
	public static BookRequestDbManager getBookRequestDbManager() {
		if (bookRequestDbManager == null) {
			synchronized (ManagersFactory.class) {
				if (bookRequestDbManager == null) {
					BookRequestDbManager manager = new BookRequestDbManager();
					manager.bind();
					// The field is set only after bind has been called, so no thread can get a
					// manager whose binding was never started.
					bookRequestDbManager = manager;
				}
			}
		}
		return bookRequestDbManager;
	}

	public static NetworkManager getNetworkManager() {
		if (networkManager == null) {
			synchronized (ManagersFactory.class) {
				if (networkManager == null) {
					networkManager = new NetworkManager(ApplicationContainer.getContext());
				}
			}
		}
		return networkManager;
	}
}
