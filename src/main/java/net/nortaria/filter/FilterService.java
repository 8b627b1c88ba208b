/*
 * VPN service that verifies membership, opens a tunnel routing all IPv4 and IPv6 traffic except
 * this app's own, hands it to the native engine and rechecks membership every 15 seconds. Static
 * flags and state expose status; start, checks and teardown all run on one shared worker thread,
 * so they execute in submission order. A failure stores a message in state and stops the service.
 */
package net.nortaria.filter;

import evrotor.Evrotor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class FilterService extends VpnService {
	static final String STOP = "net.nortaria.filter.STOP";
	static volatile boolean running, starting;
	static volatile String state = "已停止";
	/**
	 * Static and single-threaded, so a teardown queued by onDestroy runs only after any
	 * in-progress start finishes.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> check;
	private long lastOnline;
	private volatile boolean stopping;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		// A null intent or the notification's stop action both end the service.
		if (intent == null || STOP.equals(intent.getAction())) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Ignores duplicate starts while one is running or underway.
		if (running || starting) return START_NOT_STICKY;
		starting = true;
		state = "正在启动";
		try {
			startForeground(1, notification("正在启动"));
		} catch (RuntimeException e) {
			state = "无法开启 VPN 前台服务";
			starting = false;
			stopSelf();
			return START_NOT_STICKY;
		}
		worker.execute(this::startFilter);
		return START_NOT_STICKY;
	}
	
	private void startFilter() {
		try {
			Member status = Member.check(this, true);
			// onDestroy may have run during the blocking check; bail out without touching state.
			if (stopping) return;
			if (!status.allowed()) {
				fail("会员验证未通过");
				return;
			}
			lastOnline = SystemClock.elapsedRealtime();
			try (ParcelFileDescriptor tun = new Builder()
					.setSession("NortaRia")
					.setMtu(1500)
					.addAddress("172.19.0.1", 30)
					.addAddress("fdfe:dcba:9876::1", 126)
					.addDnsServer("172.19.0.2")
					.addDnsServer("fdfe:dcba:9876::2")
					.addRoute("0.0.0.0", 0)
					.addRoute("::", 0)
					.addDisallowedApplication(getPackageName())
					.establish()) {
				// establish returns null when VPN permission is not granted; throwing routes this
				// to the catch.
				if (tun == null) throw new IllegalStateException();
				// detachFd hands the raw descriptor over, so closing the wrapper at the end of the
				// try does not close the tunnel.
				Evrotor.startAndroid(tun.detachFd(), getCacheDir().getAbsolutePath(), BuildConfig.RULES_URL, fd -> protect(fd));
			}
			if (stopping) return;
			running = true;
			starting = false;
			state = "过滤中";
			getSystemService(NotificationManager.class).notify(1, notification("过滤中"));
			check = worker.scheduleWithFixedDelay(this::verify, 15, 15, TimeUnit.SECONDS);
		} catch (Exception e) {
			fail("过滤启动失败，请检查 VPN 权限后重试");
		}
	}
	
	private void verify() {
		if (stopping) return;
		long now = SystemClock.elapsedRealtime();
		Member status = Member.check(this, false);
		// A second check with true runs when the first fails or when 900,000 ms (15 minutes) have
		// passed since lastOnline; at 10 minutes after start only the first runs, at 15 both do
		// and lastOnline resets.
		boolean online = !status.allowed() || now - lastOnline >= 15 * 60_000L;
		if (online) status = Member.check(this, true);
		if (online) lastOnline = now;
		if (!status.allowed()) fail("会员已失效或需要联网验证");
	}
	
	private void fail(String message) {
		state = message;
		stopSelf();
	}
	
	private Notification notification(String text) {
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("filter", "广告过滤", NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent stopService = PendingIntent.getService(this, 1, new Intent(this, FilterService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new Notification.Builder(this, "filter")
				.setSmallIcon(R.drawable.ic_filter)
				.setContentTitle("NortaRia")
				.setContentText(text)
				.setContentIntent(open)
				.setOngoing(true)
				.addAction(new Notification.Action.Builder(null, "停止", stopService).build())
				.build();
	}
	
	@Override
	public void onRevoke() {
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		// Set first so a start or check already on the worker sees it and returns early.
		stopping = true;
		worker.execute(() -> {
			ScheduledFuture<?> pending = check;
			if (pending != null) pending.cancel(false);
			Evrotor.stop();
			// Keeps a failure message instead of overwriting it, and clears an unfinished start.
			if ((running && state.equals("过滤中")) || (starting && state.equals("正在启动"))) state = "已停止";
			starting = false;
			running = false;
		});
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
