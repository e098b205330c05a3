/*
 * Sets up each market test: a new MarketServer is started, NetworkManager is aimed at its URL, and
 * the application is built by AppStart.hostWithFilters; the server is stopped after each test.
 */
package com.obrara.mhm.market;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.obrara.mhm.AppStart;
import com.obrara.mhm.marketserver.MarketServer;
import com.obrara.mhm.network.NetworkManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/** Starts the market server replacement and the app's filter parts as the main screen does, with the host's part. */
public abstract class MarketTestBase {

	protected MarketServer mServer;
	protected Application mApp;

	@Before
	public void start() throws Exception {
		mServer = new MarketServer(0);
		mServer.start();
		NetworkManager.setServerUrl(mServer.getUrl());
		mApp = AppStart.hostWithFilters();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/**
	 * Polls at most 1000 times, 10 ms apart, idling the main looper so that queued callbacks run;
	 * the final assertTrue fails the test if the condition never held.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
