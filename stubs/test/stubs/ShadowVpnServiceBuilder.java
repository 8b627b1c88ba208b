/*
 * Stand-in for the VPN device behind android.net.VpnService.Builder, which can't run on the JVM.
 * A Robolectric shadow: the setters FilterService calls return the builder, and establish() hands
 * back one end of a pipe for the TUN device, or null while VPN consent is missing. Its detachFd()
 * hands the descriptor over without Android's fd ownership tags, which the JVM lacks.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	@RealObject private VpnService.Builder builder;

	/**
	 * These setters ignore their arguments and always return the builder. A bad address or a
	 * non-positive MTU therefore passes here, unlike Android, whose Builder throws
	 * IllegalArgumentException for them.
	 */
	@Implementation
	protected VpnService.Builder setSession(String session) { return builder; }

	@Implementation
	protected VpnService.Builder setMtu(int mtu) { return builder; }

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }

	@Implementation
	protected VpnService.Builder addDnsServer(String address) { return builder; }

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) { return builder; }

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// As on Android, no interface is made without consent: prepare() then gives an intent.
		if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
		ParcelFileDescriptor end = ParcelFileDescriptor.createPipe()[0];
		return new ParcelFileDescriptor(end) {
			private boolean detached;

			@Override public int detachFd() {
				detached = true;
				return end.getFd();
			}

			// A detached descriptor belongs to whoever took it.
			@Override public void close() throws IOException {
				if (!detached) end.close();
			}
		};
	}
}
