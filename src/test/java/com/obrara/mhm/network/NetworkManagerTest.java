/*
 * Tests AuthNetworkApi requests against a fresh MarketServer. Each test sends reqAuth with
 * mListener. waitForEvent then idles the main looper until the listener has stored an event, or
 * for at most 300 rounds of 10 ms. The test checks the recorded event string and error code for
 * three cases: a completed request, a request cancelled right after sending, and a request sent
 * after the server was stopped.
 */
package com.obrara.mhm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrara.mhm.marketserver.MarketServer;
import com.obrara.mhm.network.api.AuthNetworkApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network core as AuthNetworkApi uses it: events on the main thread, cancelling, failures. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	private MarketServer mServer;
	/**
	 * Slot 0 holds the last event string and slot 1 its boxed error code; slot 0 still null means
	 * no callback ran.
	 */
	private final Object[] mEvent = new Object[2];
	private final NetworkEventListener mListener = new NetworkEventListener() {
		public void onNetworkEvent(String event, int errorCode) {
			mEvent[0] = event;
			mEvent[1] = errorCode;
		}
	};

	@Before
	public void start() throws Exception {
		mServer = new MarketServer(0);
		mServer.start();
		NetworkManager.setServerUrl(mServer.getUrl());
	}

	@After
	public void stop() {
		mServer.stop();
	}

	private void waitForEvent() throws InterruptedException {
		for (int i = 0; i < 300 && mEvent[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void authCompletesWithTheProtocolsOwnEventString() throws Exception {
		AuthNetworkApi.reqAuth(mListener, null, null, "1.0.00");
		waitForEvent();
		// assertSame requires the very constant object, not only equal text.
		assertSame(AuthNetworkApi.STATE_AUTH_REQUSET_COMPLETE, mEvent[0]);
		assertEquals(NetworkError.NERR_SUCCESS, mEvent[1]);
	}

	@Test
	public void aCancelledRequestReportsNothing() throws Exception {
		AuthNetworkApi.reqAuth(mListener, null, null, "1.0.00");
		NetworkManager.getInstance().cancelRequest(mListener);
		waitForEvent();
		// After the full wait, a null event shows that the cancel kept the callback from being
		// delivered at all.
		assertNull(mEvent[0]);
	}

	@Test
	public void anUnreachableServerFailsTheRequest() throws Exception {
		// Stopped before the request, so the connection itself fails.
		mServer.stop();
		AuthNetworkApi.reqAuth(mListener, null, null, "1.0.00");
		waitForEvent();
		assertSame(AuthNetworkApi.STATE_AUTH_REQUSET_FAIL, mEvent[0]);
		assertEquals(NetworkError.NERR_REQUEST_FAIL, mEvent[1]);
	}
}
