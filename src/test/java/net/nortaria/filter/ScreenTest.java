/*
 * Checks the first screen a new user sees. The launcher opens MainActivity with the brand icon and
 * name, and the filter shows as off with a hint to activate membership. The start button is gone
 * and the redemption form is visible.
 */
package net.nortaria.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void launcherOpensTheScreen() throws Exception {
		Activity activity = App.launch();
		assertTrue(activity instanceof MainActivity);
		View brand = App.find(activity, "NortaRia");
		// The icon is taken as the first child of the brand text's parent, so this test depends on
		// that layout order.
		ImageView icon = (ImageView) ((ViewGroup) brand.getParent()).getChildAt(0);
		assertNotNull(icon.getDrawable());
		App.find(activity, "过滤未开启");
		App.find(activity, "激活会员后可开启过滤");
		assertEquals(View.GONE, App.find(activity, "启动过滤").getVisibility());
		App.find(activity, "会员");
		EditText code = App.find(activity, "卡密或换绑码");
		assertTrue(code.isShown());
		Button redeem = App.find(activity, "激活会员");
		assertTrue(redeem.isShown());
	}
}
