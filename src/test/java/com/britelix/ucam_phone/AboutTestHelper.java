package com.britelix.ucam_phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work, and makes one host name unreachable for the app's HTTP calls. */
class AboutTestHelper {

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** HTTP to host goes through a proxy that nobody runs, so its connections fail; null restores the default. */
	static void failHost(final String host) {
		ProxySelector.setDefault(host == null ? DEFAULT : new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(!host.equals(uri.getHost()) ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	private static final ProxySelector DEFAULT = ProxySelector.getDefault();
}
