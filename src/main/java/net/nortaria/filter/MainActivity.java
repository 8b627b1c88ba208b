/*
 * Builds this single-screen filter app's UI in code and keeps it in step with the membership state
 * and the VPN filter service. onCreate assembles the view tree once. render() then derives every
 * label, visibility and enabled flag from the current Member and the static FilterService fields,
 * and it runs after each change and once a second from the update loop. Membership checks, code
 * redemption and the catalog fetch run on a two-thread pool and post results back with
 * runOnUiThread, which ignores them once the activity is destroyed. Starting the filter needs VPN
 * consent through VpnService.prepare, which finishes in onActivityResult.
 */
package net.nortaria.filter;

import evrotor.Evrotor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette colours as opaque ARGB ints with a top byte of 0xFF. shape() treats a border of 0 as
     * "no stroke", so none of these can be passed as a real border colour of 0.
     */
    private static final int BACKGROUND = 0xFF090F1B;
    private static final int SURFACE = 0xFF101A2A;
    private static final int FIELD = 0xFF0B1423;
    private static final int BORDER = 0xFF24344C;
    private static final int INK = 0xFFF2F6FF;
    private static final int MUTED = 0xFFA5B4CA;
    private static final int MINT = 0xFF77F1DC;
    /**
     * Main-thread handler that drives the once-a-second update loop. onPause removes its
     * callbacks, so the loop only runs while the activity is resumed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two threads let a catalog fetch run alongside a membership request. onDestroy shuts the pool
     * down.
     */
    private final ExecutorService work = Executors.newFixedThreadPool(2);
    private FilterMark mark;
    private TextView status;
    private TextView filterDetail;
    private TextView end;
    private TextView memberState;
    private Button toggle;
    private Button verify;
    private Button expand;
    private LinearLayout form;
    private EditText code;
    private Button redeem;
    private TextView message;
    private Button memberId;
    private LinearLayout storefront;
    /**
     * Placeholder until the first check returns. Its status matches no case in render's switch, so
     * the badge shows the default branch, and the empty id hides the copy-id button.
     */
    private Member member = new Member("unactivated", "", "", 0L);
    /**
     * Set from the moment check or redeem queues work until its result is applied on the UI
     * thread. While it is set, further check/redeem calls return at once and the verify and redeem
     * buttons are disabled.
     */
    private boolean waiting;
    /**
     * Whether the renew/rebind form is expanded for an allowed member. The expand button toggles
     * it, and a successful redeem resets it.
     */
    private boolean managing;
    /**
     * Counts update runs. It is never reset, so the 15-tick check schedule continues across pause
     * and resume.
     */
    private int ticks;

    /**
     * The scroll view is made focusable in touch mode and takes focus at the end, so the code
     * field does not receive initial focus when the screen opens.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFocusableInTouchMode(true);
        FrameLayout page = new FrameLayout(this);
        LinearLayout root = stack();
        page.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // Caps the content column at 460dp, and the FrameLayout gravity centres it. At density
        // 2.625, dp(460) is 1208px: a 1080px-wide page keeps 1080, a 1600px page gets 1208. The
        // width is only written when it differs, so requestLayout does not trigger endless
        // relayouts.
        page.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(right - left, dp(460));
            if (width > 0 && root.getLayoutParams().width != width) {
                root.getLayoutParams().width = width;
                root.requestLayout();
            }
        });
        scroll.addView(page);
        setContentView(scroll);
        setInsets(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_filter);
        icon.setPadding(dp(7), dp(7), dp(7), dp(7));
        icon.setBackground(shape(0xFF142D34, 12, 0xFF254750));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView brand = label("NortaRia", 25, INK, true);
        brand.setLetterSpacing(-0.025f);
        heading(brand);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brandParams.setMarginStart(dp(11));
        header.addView(brand, brandParams);
        add(root, header, 0);

        LinearLayout hero = stack();
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(dp(20), dp(17), dp(20), dp(20));
        GradientDrawable heroShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF15243A, SURFACE });
        heroShape.setCornerRadius(dp(26));
        heroShape.setStroke(dp(1), BORDER);
        hero.setBackground(heroShape);
        add(root, hero, 20);
        mark = new FilterMark(this);
        hero.addView(mark, new LinearLayout.LayoutParams(dp(128), dp(128)));
        status = label("过滤未开启", 25, INK, true);
        status.setGravity(Gravity.CENTER);
        heading(status);
        add(hero, status, 2);
        filterDetail = label("激活会员后可开启过滤", 14, MUTED, false);
        filterDetail.setGravity(Gravity.CENTER);
        add(hero, filterDetail, 7);
        // The toggle's text, enabled state and visibility are all set later in render, not here.
        toggle = action("启动过滤", MINT, BACKGROUND, 0, this::toggle);
        add(hero, toggle, 16);

        LinearLayout account = stack();
        account.setPadding(dp(19), dp(17), dp(19), dp(17));
        account.setBackground(shape(SURFACE, 22, BORDER));
        add(root, account, 14);
        LinearLayout accountHeader = new LinearLayout(this);
        accountHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView membership = label("会员", 18, INK, true);
        heading(membership);
        accountHeader.addView(membership, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        memberState = label("", 12, MUTED, true);
        memberState.setPadding(dp(10), dp(5), dp(10), dp(5));
        accountHeader.addView(memberState);
        add(account, accountHeader, 0);
        end = label("", 14, MUTED, false);
        add(account, end, 5);
        // Forces a network check. render shows this button only when the status is
        // "verification_required".
        verify = action("联网验证", FIELD, INK, BORDER, () -> check(true));
        add(account, verify, 12);
        // Flipping managing and re-rendering is what shows or hides the redemption form for an
        // allowed member.
        expand = action("续费 / 换绑", FIELD, INK, BORDER, () -> {
            managing = !managing;
            render();
        });
        add(account, expand, 12);
        form = stack();
        add(account, form, 14);
        LinearLayout redemption = new LinearLayout(this);
        redemption.setGravity(Gravity.CENTER_VERTICAL);
        redemption.setPadding(dp(12), 0, dp(5), 0);
        redemption.setBackground(shape(FIELD, 13, BORDER));
        code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("卡密或换绑码");
        code.setTextColor(INK);
        code.setHintTextColor(MUTED);
        code.setTextSize(15);
        code.setMinHeight(dp(52));
        code.setPadding(0, dp(8), dp(7), dp(8));
        code.setBackground(null);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Caps input at 80 characters before it reaches redeem.
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key submits the same way as the redeem button. Other actions return
        // false, so their default handling still applies.
        code.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            redeem();
            return true;
        });
        redemption.addView(code, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        redemption.addView(action("粘贴", 0xFF172D3A, MINT, 0, () -> {
            // Takes only the first clip item, coerced to text. An empty or missing clip leaves the
            // field unchanged.
            ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                code.setText(clip.getItemAt(0).coerceToText(this));
            }
        }), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(form, redemption, 0);
        redeem = action("激活会员", MINT, BACKGROUND, 0, this::redeem);
        add(form, redeem, 11);
        message = label("", 13, MUTED, false);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(account, message, 10);
        storefront = stack();
        add(account, storefront, 8);
        // Stays hidden until refreshStorefront parses at least one plan.
        storefront.setVisibility(View.GONE);
        // Copies member.id() as read at click time. render hides this button while the id is
        // empty.
        memberId = action("复制会员编号", 0, MUTED, 0, () -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(
                    ClipData.newPlainText("会员编号", member.id()));
            showMessage("会员编号已复制。");
        });
        add(account, memberId, 6);
        // First render, so the default member state shows before any check completes.
        render();
        scroll.requestFocus();
    }

    /**
     * On API 30+ the window draws edge to edge, and the listener pads the scroll view by the
     * larger of the system-bar bottom inset and the IME inset. With a 48px navigation bar and a
     * 900px keyboard, the bottom padding is dp(20)+900, so the code field can scroll above the
     * keyboard. Clearing both light-appearance flags gives light bar icons on the dark background.
     * Older versions colour the bars instead and use fixed padding.
     */
    private void setInsets(ScrollView scroll) {
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            scroll.setOnApplyWindowInsetsListener((view, source) -> {
                Insets chrome = source.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                int keyboard = source.getInsets(WindowInsets.Type.ime()).bottom;
                view.setPadding(dp(20) + chrome.left, dp(16) + chrome.top,
                        dp(20) + chrome.right,
                        dp(20) + Math.max(chrome.bottom, keyboard));
                // Returning the insets unconsumed leaves them available to child views.
                return source;
            });
            scroll.requestApplyInsets();
        } else {
            getWindow().setStatusBarColor(BACKGROUND);
            getWindow().setNavigationBarColor(BACKGROUND);
            getWindow().getDecorView().setSystemUiVisibility(0);
            scroll.setPadding(dp(20), dp(16), dp(20), dp(20));
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(46) = round(120.75) = 121.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout stack() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Children always fill the parent's width. topDp becomes the top margin, converted to pixels.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private TextView label(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    private void heading(View view) {
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    }

    /**
     * A border of 0 means no stroke, and a fill of 0 gives a transparent body, as the copy-id
     * button uses.
     */
    private GradientDrawable shape(int fill, int radiusDp, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (border != 0) drawable.setStroke(dp(1), border);
        return drawable;
    }

    /**
     * Resets Button's default minimum sizes and removes the state-list animator, which drops the
     * press elevation. The ripple is drawn over a rounded shape, and the white mask clips it to
     * the same 12dp corners. task runs on the UI thread on each click.
     */
    private Button action(String value, int background, int foreground, int border,
            Runnable task) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setLetterSpacing(0);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(foreground);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(dp(46));
        button.setMinHeight(dp(46));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setStateListAnimator(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3399C9DA),
                shape(background, 12, border), shape(0xFFFFFFFF, 12, 0)));
        button.setOnClickListener(ignored -> task.run());
        return button;
    }

    /**
     * Fetches the plan catalog off the main thread. An empty response or any JSON error returns
     * early and leaves the current storefront untouched. Plans go into a LinkedHashMap keyed by
     * days, which keeps catalog order. A repeated days value keeps the later URL but the first
     * position. For example, entries for 30 and 90 days give two buttons in that order.
     */
    private void refreshStorefront() {
        work.execute(() -> {
            String response = Evrotor.catalog("https://203.0.113.12:8443");
            if (response.isEmpty()) return;
            LinkedHashMap<Integer, Uri> plans = new LinkedHashMap<>();
            try {
                JSONArray catalog = new JSONArray(response);
                for (int index = 0; index < catalog.length(); index++) {
                    JSONObject item = catalog.getJSONObject(index);
                    plans.put(item.getInt("days"), Uri.parse(item.getString("url")));
                }
            } catch (JSONException ignored) {
                return;
            }
            runOnUiThread(() -> {
                // The activity may have been destroyed while the fetch ran.
                if (isDestroyed()) return;
                // Clearing first keeps repeated onResume calls from stacking duplicate buttons.
                storefront.removeAllViews();
                storefront.setVisibility(plans.isEmpty() ? View.GONE : View.VISIBLE);
                if (plans.isEmpty()) return;
                add(storefront, label("购买会员", 14, MUTED, true), 0);
                plans.forEach((days, url) -> add(storefront, action(
                        "购买 " + days + " 天会员", FIELD, MINT, BORDER, () -> {
                            try {
                                // The catch covers devices where no activity can handle the URL,
                                // showing a message instead of crashing.
                                startActivity(new Intent(Intent.ACTION_VIEW, url));
                            } catch (Exception ignored) {
                                showMessage("无法打开购买页面。");
                            }
                        }), 8));
            });
        });
    }

    /**
     * An empty string hides the message line rather than leaving a blank gap.
     */
    private void showMessage(String value) {
        message.setText(value);
        message.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Each resume forces a network check, refreshes the catalog and restarts the loop.
     * update.run() renders immediately and then reschedules itself.
     */
    @Override protected void onResume() {
        super.onResume();
        check(true);
        refreshStorefront();
        update.run();
    }

    @Override protected void onPause() {
        // Without this, the loop would keep running while paused, and each later resume would
        // start another parallel chain.
        ui.removeCallbacks(update);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Interrupts queued and running work. Any result that still gets posted is dropped by the
        // isDestroyed checks.
        work.shutdownNow();
        super.onDestroy();
    }

    // Redraws every second and re-checks the membership every 15 ticks.
    private final Runnable update = new Runnable() {
        // Polling is how FilterService's static running/starting/state changes reach the screen.
        // The 15th, 30th and later runs call check with network false.
        @Override public void run() {
            render();
            if (++ticks % 15 == 0) check(false);
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * If a request is already in flight, the call is dropped, not queued. Only a non-empty error
     * updates the message, so a successful check leaves the previous message showing.
     */
    private void check(boolean network) {
        if (waiting) return;
        waiting = true;
        work.execute(() -> {
            Member checked = Member.check(this, network);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                waiting = false;
                member = checked;
                if (!member.error().isEmpty())
                    showMessage(Member.message(member.error()));
                render();
            });
        });
    }

    /**
     * The code is trimmed, and an empty value is rejected without any network call. render runs
     * before the work starts, so the redeem and verify buttons are already disabled while it
     * waits.
     */
    private void redeem() {
        if (waiting) return;
        String value = code.getText().toString().trim();
        if (value.isEmpty()) {
            showMessage("请输入卡密或换绑码。");
            return;
        }
        waiting = true;
        showMessage("正在验证…");
        InputMethodManager input = getSystemService(InputMethodManager.class);
        input.hideSoftInputFromWindow(code.getWindowToken(), 0);
        render();
        work.execute(() -> {
            Member result = Member.redeem(this, value);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                member = result;
                waiting = false;
                // On success, the field is cleared and the form collapses. After a failure, the
                // entered code stays for another try.
                if (member.error().isEmpty()) {
                    code.setText("");
                    managing = false;
                }
                // No error and allowed gives the activation message. No error but not allowed
                // means the code was already used and the membership has lapsed. Otherwise
                // Member.message maps the error.
                showMessage(member.error().isEmpty()
                        ? member.allowed() ? "会员已生效。" : "此卡密已兑换，会员已到期。"
                        : Member.message(member.error()));
                render();
            });
        });
    }

    /**
     * Reads FilterService's static fields directly, so it is only as current as the last render
     * call. The detail line shows the service's own state text unless the filter is active,
     * starting or in the "已停止" state. In those cases it shows the blocking line when allowed or
     * active, and otherwise the activation prompt.
     */
    private void render() {
        boolean active = FilterService.running;
        boolean starting = FilterService.starting;
        boolean allowed = member.allowed();
        boolean review = member.status().equals("verification_required");
        mark.setActive(active);
        status.setText(active ? "过滤中" : starting ? "正在启动" : "过滤未开启");
        String detail = FilterService.state;
        filterDetail.setText(active || starting || detail.equals("已停止")
                ? allowed || active ? "广告流量在此设备上拦截" : "激活会员后可开启过滤"
                : detail);
        toggle.setText(active ? "停止过滤" : starting ? "正在启动…" : "启动过滤");
        // The toggle stays usable as a stop button even when the membership has lapsed: active
        // true with allowed false still enables it.
        enable(toggle, active || (!starting && allowed));
        toggle.setVisibility(allowed || active || starting ? View.VISIBLE : View.GONE);
        String state = switch (member.status()) {
            case "active" -> "已激活";
            case "expired" -> "已到期";
            case "verification_required" -> "待验证";
            default -> "未激活";
        };
        // The badge drawable is rebuilt only when the status text changes, not on every one-second
        // tick.
        if (!state.contentEquals(memberState.getText())) {
            memberState.setText(state);
            memberState.setTextColor(allowed ? MINT : MUTED);
            memberState.setBackground(shape(allowed ? 0xFF153B40 : FIELD,
                    20, 0));
        }
        // expires is in seconds and is multiplied into milliseconds for Date. For example, 86400
        // becomes 86,400,000 ms.
        end.setText(allowed ? "有效期至 " + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT).format(
                new Date(member.expires() * 1000L)) : review ? "请联网确认会员状态" : "");
        end.setVisibility(allowed || review ? View.VISIBLE : View.GONE);
        verify.setVisibility(review ? View.VISIBLE : View.GONE);
        enable(verify, !waiting);
        expand.setVisibility(allowed ? View.VISIBLE : View.GONE);
        expand.setText(managing ? "收起" : "续费 / 换绑");
        // The form is hidden only for an allowed member who has not expanded it, so non-members
        // always see it.
        form.setVisibility(allowed && !managing ? View.GONE : View.VISIBLE);
        // Once a member id exists or the member is allowed, the button reads as submitting another
        // code rather than first activation.
        redeem.setText(allowed || !member.id().isEmpty() ? "提交卡密" : "激活会员");
        enable(redeem, !waiting);
        memberId.setVisibility(member.id().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Disabled buttons are dimmed to 55% opacity as well as made unclickable.
     */
    private void enable(Button button, boolean state) {
        button.setEnabled(state);
        button.setAlpha(state ? 1f : 0.55f);
    }

    /**
     * Stopping is always permitted, but starting requires an allowed member. A null result from
     * prepare means VPN consent is already granted. Otherwise the system consent screen opens with
     * request code 101, and onActivityResult matches that code.
     */
    private void toggle() {
        Intent intent = new Intent(this, FilterService.class);
        if (FilterService.running) {
            stopService(intent);
            return;
        }
        if (!member.allowed()) return;
        Intent permission = VpnService.prepare(this);
        if (permission == null) startForegroundService(intent);
        else startActivityForResult(permission, 101);
    }

    /**
     * If the user declines, nothing starts and the filter stays off. Membership is not re-checked
     * here before the service starts.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 101 && result == RESULT_OK)
            startForegroundService(new Intent(this, FilterService.class));
    }
}
