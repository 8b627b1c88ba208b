/*
 * Stand-in for the native evrotor engine (libgojni.so, the Go filter engine that gomobile builds for
 * devices only). A Robolectric shadow that answers Evrotor's native methods on this host. The
 * membership service is a licence server, so check and redeem always refuse; the filtering itself
 * is not rebuilt: the engine only takes over the TUN descriptor it is handed.
 */
package stubs;

import evrotor.Evrotor;
import evrotor.SocketProtector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Evrotor.class)
public class ShadowEvrotor {
	/** System property naming the file that holds the catalog's JSON array. */
	public static final String CATALOG = "nortaria.catalog";
	/** The TUN descriptor the running engine holds, or -1 while it is stopped. */
	public static volatile int tun = -1;
	public static volatile String cacheDir, rulesURL;

	@Implementation
	protected static void _init() {}

	@Implementation
	protected static void startAndroid(int tunFD, String cacheDir, String rulesURL,
			SocketProtector protector) {
		ShadowEvrotor.cacheDir = cacheDir;
		ShadowEvrotor.rulesURL = rulesURL;
		tun = tunFD;
	}

	@Implementation
	protected static void stop() {
		tun = -1;
	}

	@Implementation
	protected static String check(String authURL, String token, long elapsedMillis,
			boolean mustVerify) {
		return "{\"status\":\"unactivated\",\"error\":\"\",\"member_id\":\"\",\"expires_at\":0}";
	}

	@Implementation
	protected static String redeem(String authURL, String token, String code, boolean activate,
			long elapsedMillis) {
		return "{\"status\":\"unactivated\",\"error\":\"card_not_found\",\"member_id\":\"\","
				+ "\"expires_at\":0}";
	}

	@Implementation
	protected static String catalog(String authURL) {
		String file = System.getProperty(CATALOG);
		if (file == null) return "";
		try {
			return Files.readString(Path.of(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
