/*
 * Static bridge to native code: loading the class touches Seq and then runs the native _init, so
 * the first use of any method here triggers that setup once. The nested proxy wraps a native-side
 * SocketProtector by reference number.
 */
package evrotor;

import go.Seq;

@SuppressWarnings({"JniMissingFunction", "unused"})
public abstract class Evrotor {
	static {
		Seq.touch();
		_init();
	}
	
	private Evrotor() {}
	
	private static native void _init();
	
	public static void touch() {}
	
	public static native void startAndroid(int tunFD, String cacheDir, String rulesURL, SocketProtector protector) throws Exception;
	public static native void stop();
	public static native String check(String authURL, String token, long elapsedMillis, boolean mustVerify);
	public static native String redeem(String authURL, String token, String code, boolean activate, long elapsedMillis);
	public static native String catalog(String authURL);
	
	private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
		private final int refnum;
		
		/**
		 * Bumps Seq's count for this reference and returns the same number.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		
		@Override
		public native boolean protect(int fd);
	}
}
