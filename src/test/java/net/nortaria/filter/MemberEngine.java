/*
 * Replaces ShadowEvrotor's check so that it returns whatever answer holds, letting a test switch
 * membership mid-run.
 */
package net.nortaria.filter;

import evrotor.Evrotor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.ShadowEvrotor;

/** The engine as the membership service answers it for a member, which the stand-in never does. */
@Implements(Evrotor.class)
public class MemberEngine extends ShadowEvrotor {
	static final String MEMBER = "{\"status\":\"active\",\"error\":\"\",\"member_id\":\"NR-7731\","
			+ "\"expires_at\":1907000000}";
	/**
	 * Volatile because the test thread writes it while the service's worker thread reads it.
	 */
	static volatile String answer = MEMBER;

	/** A test holding this class's lock keeps a start waiting here. */
	@Implementation
	protected static synchronized String check(String authURL, String token, long elapsedMillis,
			boolean mustVerify) {
		return answer;
	}
}
