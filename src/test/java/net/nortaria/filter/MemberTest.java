/*
 * Robolectric tests of the membership panel. Without MemberEngine, ShadowEvrotor refuses every
 * check and redeem, so most tests see the unactivated screen and the card_not_found refusal.
 * memberManagesTheMembership installs MemberEngine to get an active member. The catalog test
 * writes a JSON file and names it in a system property that ShadowEvrotor reads; dropCatalog
 * clears that property so later tests see an empty catalog. The last test calls Member's parsing
 * and message mapping directly, without a screen.
 */
package net.nortaria.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShadowEvrotor;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	@After
	public void dropCatalog() {
		System.clearProperty(ShadowEvrotor.CATALOG);
	}

	@Test
	public void checkShowsTheRefusal() throws Exception {
		Activity activity = App.launch();
		Button redeem = App.find(activity, "激活会员");
		// Waiting for the button means the launch-time check has come back before any visibility
		// is asserted.
		App.await(5, redeem::isEnabled);
		assertTrue(App.find(activity, "未激活").isShown());
		assertTrue(redeem.isShown());
		assertFalse(App.find(activity, "续费 / 换绑").isShown());
	}

	@Test
	public void redeemShowsTheRefusalAndBlankAsksForACode() throws Exception {
		Activity activity = App.launch();
		Button redeem = App.find(activity, "激活会员");
		EditText code = App.find(activity, "卡密或换绑码");
		App.await(5, redeem::isEnabled);
		// Whitespace alone counts as blank: the prompt appears and the button stays enabled for
		// another try.
		code.setText("   ");
		redeem.performClick();
		TextView message = App.find(activity, "请输入卡密或换绑码。");
		assertTrue(redeem.isEnabled());

		code.setText("NR-CARD-0001");
		// The keyboard's done action submits just as the button does. The pending text shows at
		// once and the refusal arrives after the worker returns. The entered code is kept so it
		// can be corrected.
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("正在验证…", message.getText().toString());
		App.await(5, () -> message.getText().toString().equals("卡密有误，请检查后重试。"));
		assertEquals("NR-CARD-0001", code.getText().toString());
	}

	@Test
	public void pasteFillsTheField() throws Exception {
		Activity activity = App.launch();
		activity.getSystemService(ClipboardManager.class)
				.setPrimaryClip(ClipData.newPlainText("code", "TR-5521"));
		App.find(activity, "粘贴").performClick();
		assertEquals("TR-5521", App.find(activity, "卡密或换绑码").getText().toString());
	}

	@Test
	public void catalogPlansOpenTheirPages() throws Exception {
		Path catalog = Files.createTempFile("catalog", ".json");
		Files.writeString(catalog, "[{\"days\":30,\"url\":\"https://shop.example/30\"},"
				+ "{\"days\":365,\"url\":\"https://shop.example/365\"}]");
		System.setProperty(ShadowEvrotor.CATALOG, catalog.toString());
		Activity activity = App.launch();
		// The catalog loads off the main thread, so the test waits for the last plan's button to
		// appear before clicking the first.
		App.await(5, () -> App.findOrNull(activity, "购买 365 天会员") != null);
		App.find(activity, "购买 30 天会员").performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://shop.example/30"), opened.getData());
	}

	@Test
	@Config(shadows = MemberEngine.class)
	public void memberManagesTheMembership() throws Exception {
		MemberEngine.answer = MemberEngine.MEMBER;
		Activity activity = App.launch();
		App.await(5, () -> App.findOrNull(activity, "已激活") != null);
		// The expected date is built with the same DateFormat styles and the host's default
		// locale, from the answer's expires_at multiplied by 1000.
		assertTrue(App.find(activity, "有效期至 " + DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(1907000000_000L))).isShown());
		// The form is the code field's grandparent. For a member it stays hidden until 续费 / 换绑
		// opens it and 收起 closes it again.
		View form = (View) App.find(activity, "卡密或换绑码").getParent().getParent();
		assertFalse(form.isShown());
		App.find(activity, "续费 / 换绑").performClick();
		assertTrue(form.isShown());
		assertTrue(App.find(activity, "提交卡密").isShown());
		App.find(activity, "收起").performClick();
		assertFalse(form.isShown());

		App.find(activity, "复制会员编号").performClick();
		assertEquals("NR-7731", activity.getSystemService(ClipboardManager.class)
				.getPrimaryClip().getItemAt(0).getText().toString());
		App.find(activity, "会员编号已复制。");
	}

	@Test
	public void responsesAndCodesFollowTheRules() {
		// A body that is not JSON must produce a refusal rather than an exception, with status
		// verification_required and error storage_error.
		Member broken = Member.parse("<html>502</html>");
		assertEquals("verification_required", broken.status());
		assertEquals("storage_error", broken.error());
		assertFalse(broken.allowed());
		// An answer without a status is not allowed, even when it carries a member id.
		assertFalse(Member.parse("{\"member_id\":\"NR-1\"}").allowed());
		assertTrue(Member.parse(MemberEngine.MEMBER).allowed());
		assertEquals("卡密有误，请检查后重试。", Member.message("card_not_found"));
		assertEquals("无法读取或保存设备授权。", Member.message("storage_error"));
		// An empty error code maps to an empty message, so nothing is shown.
		assertEquals("", Member.message(""));
		assertEquals("授权操作未完成，请重试。", Member.message("rate_limited"));
	}
}
