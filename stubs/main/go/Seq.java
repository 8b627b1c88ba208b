/*
 * Stand-in for go.Seq, the runtime class of gomobile's Java bindings, which ships with the native
 * Go engine and is not in this repository. It holds only what evrotor.Evrotor calls: touch() and
 * the bookkeeping of Java proxies that the Go side refers to by refnum.
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
	/** A Java object that stands for a Go object, known to Go by its refnum. */
	public interface Proxy {
		int incRefnum();
	}

	// The proxies that the Go side holds, by refnum.
	private static final Map<Integer, Proxy> tracked = new ConcurrentHashMap<>();

	private Seq() {}

	// Loading this class is the whole set-up here: there is no native side to start.
	public static void touch() {}

	/** Keeps proxy reachable for as long as the Go side holds refnum. */
	public static void trackGoRef(int refnum, Proxy proxy) {
		tracked.put(refnum, proxy);
	}

	/** Called as the proxy is handed back to Go: Go holds refnum again. */
	public static void incGoRef(int refnum, Proxy proxy) {
		tracked.put(refnum, proxy);
	}
}
