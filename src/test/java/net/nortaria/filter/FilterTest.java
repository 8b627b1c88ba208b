/*
 * Robolectric tests of the filter's lifecycle. MemberEngine supplies the membership answer and
 * ShadowEvrotor records what the engine is handed. Robolectric only records the services an
 * activity starts, so each test creates FilterService by hand through ServiceController from the
 * recorded intent. Every test launches as a member with VPN consent, starts filtering, ends it in
 * some way and then calls stopped(). stopped() checks that the TUN descriptor is back to -1, that
 * FilterService.state holds the expected message and that the screen shows it. FilterService's
 * static fields outlive a test, so openAsMember resets the answer and the state before each
 * launch.
 */
package net.nortaria.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowEvrotor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemberEngine.class)
public class FilterTest {
	/**
	 * A membership answer whose status is expired. It is swapped in while the filter runs so that
	 * the service loses its membership.
	 */
	private static final String LAPSED = "{\"status\":\"expired\",\"error\":\"\","
			+ "\"member_id\":\"NR-7731\",\"expires_at\":1600000000}";
	private Activity activity;

	@Before
	public void openAsMember() throws Exception {
		MemberEngine.answer = MemberEngine.MEMBER;
		FilterService.state = "已停止";
		// VPN consent given; Robolectric's default is that prepare() asks for it.
		ShadowVpnService.setPrepareResult(null);
		activity = App.launch();
		// The start button becomes usable only after the launch-time membership check has come
		// back. Every test therefore begins from a settled member screen.
		App.await(5, () -> App.find(activity, "启动过滤").isEnabled());
	}

	@Test
	public void startAsksConsentAndStopEndsTheEngine() throws Exception {
		// Without consent, the click must ask for it with request code 101 and must not start the
		// service yet.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
		App.find(activity, "启动过滤").performClick();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, asked.requestCode);
		assertNull(shadowOf(activity).getNextStartedService());
		// Consent is restored before the result is delivered, because the builder's establish()
		// returns null while prepare() still gives an intent.
		ShadowVpnService.setPrepareResult(null);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
		ServiceController<FilterService> service = started();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		// The service posts 过滤中 just after it sets running.
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		App.await(5, () -> "过滤中".equals(shadowOf(notifications).getNotification(1).extras
				.getString(Notification.EXTRA_TEXT)));
		assertTrue(FilterService.running);
		assertNotEquals(-1, ShadowEvrotor.tun);
		assertEquals(service.get().getCacheDir().getAbsolutePath(), ShadowEvrotor.cacheDir);
		assertEquals(BuildConfig.RULES_URL, ShadowEvrotor.rulesURL);
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("停止", shown.actions[0].title.toString());
		// Advancing the looper by a second runs delayed main-thread posts, after which the screen
		// must show the filtering status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		App.find(activity, "过滤中");

		App.find(activity, "停止过滤").performClick();
		// The stop button only asks Android to stop the service. stopped() then destroys it, as
		// Android would.
		assertNotNull(shadowOf(activity).getNextStoppedService());
		stopped(service, "已停止");
	}

	@Test
	public void notificationStopAndRevokeEndTheEngine() throws Exception {
		ServiceController<FilterService> service = filtering();
		Notification shown = shadowOf(activity.getSystemService(NotificationManager.class))
				.getNotification(1);
		// Sending the notification's stop action only records a service start. The next line
		// delivers that intent to the running service as start id 2, and the service must then
		// stop itself.
		shown.actions[0].actionIntent.send();
		service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		stopped(service, "已停止");

		// The first service was destroyed in stopped(), so revocation is tested on a fresh one.
		service = filtering();
		service.get().onRevoke();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		stopped(service, "已停止");
	}

	@Test
	public void stopWhileStartingShowsStopped() throws Exception {
		App.find(activity, "启动过滤").performClick();
		// The start waits in the membership check until the service is destroyed.
		synchronized (MemberEngine.class) {
			started().destroy();
		}
		App.await(5, () -> !FilterService.running && !FilterService.starting);
		assertEquals("已停止", FilterService.state);
	}

	@Test
	public void failedStartsKeepTheirMessage() throws Exception {
		// An unactivated answer makes the service stop itself, and its failure message must
		// survive the destroy.
		MemberEngine.answer = "{\"status\":\"unactivated\",\"error\":\"\"}";
		App.find(activity, "启动过滤").performClick();
		ServiceController<FilterService> service = started();
		App.await(5, () -> shadowOf(service.get()).isStoppedBySelf());
		stopped(service, "会员验证未通过");

		MemberEngine.answer = MemberEngine.MEMBER;
		App.find(activity, "启动过滤").performClick();
		// Consent was withdrawn between the button and the service's start.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
		ServiceController<FilterService> refused = started();
		App.await(5, () -> shadowOf(refused.get()).isStoppedBySelf());
		stopped(refused, "过滤启动失败，请检查 VPN 权限后重试");
	}

	@Test
	public void lapsedMembershipStopsTheFilter() throws Exception {
		ServiceController<FilterService> service = filtering();
		MemberEngine.answer = LAPSED;
		// The wide timeout leaves room for the running service to check membership again and see
		// the lapsed answer.
		App.await(20, () -> shadowOf(service.get()).isStoppedBySelf());
		stopped(service, "会员已失效或需要联网验证");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void markShowsACheckWhenActiveAndADashWhenNot() {
		// Native graphics mode makes drawing produce real pixels. The centre is sampled while
		// inactive, then the centre and a point just right of it once active.
		FilterMark mark = new FilterMark(activity);
		mark.layout(0, 0, 128, 128);
		Bitmap drawn = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		mark.draw(new Canvas(drawn));
		assertEquals(0xFF9CC9E5, drawn.getPixel(64, 64));
		mark.setActive(true);
		mark.draw(new Canvas(drawn));
		assertEquals(0xFF77F1DC, drawn.getPixel(66, 64));
		assertEquals(0xFF133B43, drawn.getPixel(64, 64));
	}

	/** Has Android start the service that MainActivity asked for. */
	private ServiceController<FilterService> started() {
		// Takes the next recorded start intent, then runs onCreate and onStartCommand with start
		// id 1.
		Intent intent = shadowOf(activity).getNextStartedService();
		assertNotNull(intent);
		return Robolectric.buildService(FilterService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Returns once running is true and a second of delayed main-thread posts has run, so the
	 * notification and screen have settled.
	 */
	private ServiceController<FilterService> filtering() throws Exception {
		App.find(activity, "启动过滤").performClick();
		ServiceController<FilterService> service = started();
		App.await(5, () -> FilterService.running);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return service;
	}

	/** Has Android destroy the stopped service, then checks the engine and the screen. */
	private void stopped(ServiceController<FilterService> service, String state) throws Exception {
		service.destroy();
		App.await(5, () -> !FilterService.running && !FilterService.starting);
		assertEquals(-1, ShadowEvrotor.tun);
		assertEquals(state, FilterService.state);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		App.find(activity, "过滤未开启");
		// 已停止 is the normal idle state and has no message of its own. Any other state is a failure
		// text that must also be on screen.
		if (!state.equals("已停止")) App.find(activity, state);
	}
}
