/*
 * Drives MainActivity under Robolectric through the bottom tabs and the double-back exit, the
 * startup update check with its download dialog and installer intent, the home pager of account
 * and member pages, and the handling of a token SERVER does not know. main writes the token and
 * update preferences before building the activity, so each test chooses these first. fragment,
 * owned and texts are lookup helpers over fragments, shown dialogs and view trees.
 */
package com.prinero.treadmill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinero.treadmill.activity.LoginActivity;
import com.prinero.treadmill.activity.MainActivity;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.fragment.DiscoveryFragment;
import com.prinero.treadmill.fragment.HomeFragment;
import com.prinero.treadmill.fragment.MineFragment;
import com.prinero.treadmill.fragment.PlanFragment;
import com.prinero.treadmill.network.UpdateCilent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends AppHarness {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Both preferences are written before the activity is built and set up, so each test fixes the
	 * login state and the update check from the start.
	 */
	private Activity main(String token, boolean checkUpdate) {
		PreferenceUtil.setString(app, "key_token", token);
		PreferenceUtil.setBoolean(app, "auto_check_update", checkUpdate);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Each tab cell shows its fragment, icon and colour; back twice (within 2 s) exits after a toast. */
	@Test
	public void tabsSwitchAndBackTwiceExits() {
		Activity a = main("", false);
		int[] cells = { R.id.home_layout, R.id.plan_layout, R.id.discovery_layout, R.id.mine_layout };
		int[] texts = { R.id.home_text, R.id.plan_text, R.id.discovery_text, R.id.mine_text };
		int[] imgs = { R.id.home_img, R.id.plan_img, R.id.discovery_img, R.id.mine_img };
		int[] sel = { R.drawable.bootom_sel_home, R.drawable.bootom_sel_plan, R.drawable.bootom_sel_discovery, R.drawable.bootom_sel_mine };
		int[] unsel = { R.drawable.bootom_unsel_home, R.drawable.bootom_unsel_plan, R.drawable.bootom_unsel_discovery, R.drawable.bootom_unsel_mine };
		Class<?>[] frags = { HomeFragment.class, PlanFragment.class, DiscoveryFragment.class, MineFragment.class };
		// The order returns to tab 0 and tab 2 after other tabs, so switching back to an existing
		// fragment is checked too.
		for (int t : new int[] { 1, 2, 3, 0, 2 }) {
			a.findViewById(cells[t]).performClick();
			idle();
			for (int i = 0; i < 4; i++) {
				assertEquals(a.getColor(i == t ? R.color.blue_light : R.color.gray_more_8),
						((TextView) a.findViewById(texts[i])).getCurrentTextColor());
				assertSame(a.getDrawable(i == t ? sel[i] : unsel[i]).getConstantState(),
						((ImageView) a.findViewById(imgs[i])).getDrawable().getConstantState());
				Fragment f = fragment(a, frags[i]);
				// The message t/i names the selected tab and the checked cell. A fragment never
				// created is null and counts as not shown.
				assertEquals(t + "/" + i, i == t, f != null && f.getView().isShown());
			}
		}
		back(a);
		assertEquals("再按一次返回键关闭程序", ShadowToast.getTextOfLatestToast());
		// Advances the main looper clock by 2 s, so the next back press falls outside the window
		// and only toasts again (count 2). The third press follows with no time passing and exits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		back(a);
		assertEquals(2, ShadowToast.shownToastCount());
		// System.exit calls checkExit first, so throwing there turns the exit into a
		// SecurityException carrying the status. checkPermission allows everything else, including
		// removing the manager again in finally.
		SecurityManager exits = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(exits);
		try {
			back(a);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	private static Fragment fragment(Activity a, Class<?> cls) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/** A newer version on the server: the start dialog downloads the apk with progress and opens the installer; off by setting. */
	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		java.lang.reflect.Field single = UpdateCilent.class.getDeclaredField("updateClient");
		single.setAccessible(true);
		single.set(null, null);
		SERVER.setLatestVersion(2, "修复问题|更快", false);
		try {
			// Only the second activity has the update check on. owned tells their dialogs apart by
			// context, and the off one must still have none once the on one's dialog has appeared.
			Activity off = main("", false);
			Activity on = main("", true);
			until(() -> owned(on) != null);
			assertNull(owned(off));
			AlertDialog notice = owned(on);
			assertEquals("软件版本更新", shadowOf(notice).getTitle());
			// The notes are sent with | between items and are expected with a line break in its
			// place.
			assertEquals("修复问题\n更快", shadowOf(notice).getMessage());
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Dialog download = ShadowDialog.getLatestDialog();
			assertNotSame(notice, download);
			assertEquals("app-2.apk", ((TextView) download.findViewById(R.id.update_project_name)).getText().toString());
			Intent[] started = new Intent[1];
			// Assigning inside the lambda keeps the intent that ended the wait, because
			// getNextStartedActivity removes it from the queue.
			until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
			assertEquals(Intent.ACTION_VIEW, started[0].getAction());
			assertEquals("application/vnd.android.package-archive", started[0].getType());
			File apk = new File(started[0].getData().getPath());
			assertEquals("bleweight.apk", apk.getName());
			assertTrue(apk.length() > 0);
			assertEquals("已下载：100%", ((TextView) download.findViewById(R.id.update_progress_txt)).getText().toString());
			assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
			assertFalse(download.isShowing());
		} finally {
			SERVER.setLatestVersion(0, "", false);
		}
	}

	/**
	 * Returns the first shown AlertDialog whose context's base context is this very activity, or
	 * null if there is none.
	 */
	private static AlertDialog owned(Activity a) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && ((ContextWrapper) d.getContext()).getBaseContext() == a) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The account and its members each get a page, then the add page; the arrows follow the page. */
	@Test
	public void homePagerShowsMembersThenAddPage() {
		String mobile = newMobile();
		// The account and the two members make three pages, and the add page makes four.
		String token = newAccount(mobile, "pw");
		call("method", "register", "msgToken", token, "nickName", "甲", "weight", "60");
		call("method", "register", "msgToken", token, "nickName", "乙", "weight", "40");
		Activity a = main(token, false);
		ViewPager pager = a.findViewById(R.id.member_viewpage);
		until(() -> pager.getAdapter().getCount() == 4);
		View left = a.findViewById(R.id.button_page_left), right = a.findViewById(R.id.button_page_right);
		List<String> seen = new ArrayList<>();
		// Each pass checks the arrows on page i and then taps right. On page 3 there is no page 4,
		// so the item stays 3, and one left tap afterwards lands on 2.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, pager.getCurrentItem());
			assertEquals(i > 0, left.getVisibility() == View.VISIBLE);
			assertEquals(i < 3, right.getVisibility() == View.VISIBLE);
			// Texts are gathered from every child the pager holds, not only the current page;
			// containsAll ignores duplicates and order.
			texts(pager, seen);
			right.performClick();
		}
		assertTrue(seen.toString(), seen.containsAll(List.of("昵称：" + mobile, "昵称：甲", "上次体重：60kg", "昵称：乙", "上次体重：40kg")));
		assertNotNull(pager.findViewById(R.id.button_page_add));
		left.performClick();
		assertEquals(2, pager.getCurrentItem());
	}

	private static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** A token the server no longer knows is cleared and the login screen opens. */
	@Test
	public void unknownTokenGoesToLogin() {
		Activity a = main("expired" + System.nanoTime(), false);
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
		// With null as the default, the empty string proves the key was overwritten and not merely
		// absent.
		assertEquals("", PreferenceUtil.getString(app, "key_token", null));
		assertTrue(a.isFinishing());
	}
}
