package go.evrotor.gojni;

public final class R {
	private R() {} // Prevent instantiation.
}
