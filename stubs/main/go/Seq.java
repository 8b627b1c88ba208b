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

	private static final Map<Integer, Proxy> tracked = new ConcurrentHashMap<>();
	private static final Map<Integer, Integer> goRefs = new ConcurrentHashMap<>();

	private Seq() {}

	// Loading this class is the whole set-up here: there is no native side to start.
	public static void touch() {}

	/** Keeps proxy reachable for as long as the Go side holds refnum. */
	public static void trackGoRef(int refnum, Proxy proxy) {
		tracked.put(refnum, proxy);
	}

	/** Counts one more Go reference to refnum, as when the proxy is handed back to Go. */
	public static void incGoRef(int refnum, Proxy proxy) {
		tracked.put(refnum, proxy);
		goRefs.merge(refnum, 1, Integer::sum);
	}
}
