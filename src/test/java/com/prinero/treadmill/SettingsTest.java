/*
 * Checks SettingActivity: the unit choice, four switches that must persist, and rows whose targets
 * depend on whether a token is stored. open starts a fresh SettingActivity each time, so
 * persistence is checked by reading a new instance. next asserts which activity a click started
 * and returns its intent for extra checks. Logout is tested with both dialog buttons, and it must
 * also close another open screen.
 */
package com.prinero.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.prinero.treadmill.activity.AboutActivity;
import com.prinero.treadmill.activity.AddMemberActivity;
import com.prinero.treadmill.activity.ContactUsActivity;
import com.prinero.treadmill.activity.FeedBackActivity;
import com.prinero.treadmill.activity.LoginActivity;
import com.prinero.treadmill.activity.ModifyPasswordActivity;
import com.prinero.treadmill.activity.SettingActivity;
import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.db.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppHarness {
	private final Context app = RuntimeEnvironment.getApplication();

	private static SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static Intent next(Activity a, Class<?> cls) {
		// Takes the oldest started intent not yet consumed from the shadow, so each click that
		// starts a screen must be followed by one next call to keep later checks aligned.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** lb chosen is saved and shown in a profile; switches persist; rows without login go to login. */
	@Test
	public void settings() {
		SettingActivity a = open();
		assertEquals("kg", text(a, R.id.text_unit));
		a.findViewById(R.id.layout_unit).performClick();
		ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.unit_listview);
		// Item 1 of the unit list is lb; the choice is stored under key_unit and shown at once.
		shadowOf(units).performItemClick(1);
		assertEquals("lb", text(a, R.id.text_unit));
		assertEquals("lb", PreferenceUtil.getString(app, "key_unit", ""));
		MemberInfo m = new MemberInfo();
		m.setWeight("60");
		m.setTarget("50");
		// An existing member in edit mode, with weight 60 and target 50, must appear in the chosen
		// unit as 132.2 and 110.2 lb.
		Intent edit = new Intent(app, AddMemberActivity.class).putExtra("isAddMember", false)
				.putExtra("isAdmin", true).putExtra("memberInfo", m);
		AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class, edit).setup().get();
		assertEquals("lb", text(add, R.id.unit_user_weight));
		assertEquals("132.2", text(add, R.id.text_user_weight));
		assertEquals("110.2", text(add, R.id.text_user_target));
		// A new SettingActivity reads the unit back from preferences.
		assertEquals("lb", text(open(), R.id.text_unit));

		int[] ids = { R.id.message_notify_button, R.id.update_app_button, R.id.remember_password_button,
				R.id.auto_login_button };
		// The expected initial checked state of each switch in ids, in the same order.
		boolean[] defaults = { true, true, false, false };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(defaults[i], ((CompoundButton) a.findViewById(ids[i])).isChecked());
			// Each click toggles one switch. b, opened afterwards, must show every switch
			// inverted, which proves each state was stored rather than only held by the view.
			a.findViewById(ids[i]).performClick();
		}
		SettingActivity b = open();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(!defaults[i], ((CompoundButton) b.findViewById(ids[i])).isChecked());
		}
		// Two of the switches map to these preference keys: the update check is now off and auto
		// login is now on.
		assertFalse(PreferenceUtil.getBoolean(app, "auto_check_update", true));
		assertTrue(PreferenceUtil.getBoolean(app, "is_auto_login", false));

		// With no token the logout button is hidden, and the password and feedback rows open login
		// with isResult set.
		assertEquals(View.GONE, a.findViewById(R.id.logout_button).getVisibility());
		a.findViewById(R.id.layout_modify_pwd).performClick();
		assertTrue(next(a, LoginActivity.class).getBooleanExtra("isResult", false));
		a.findViewById(R.id.layout_feedback).performClick();
		assertTrue(next(a, LoginActivity.class).getBooleanExtra("isResult", false));
		a.findViewById(R.id.layout_about_us).performClick();
		next(a, AboutActivity.class);
	}

	/** Logged in: password and feedback rows open their screens; logout closes the screens, clears the token, opens login. */
	@Test
	public void loggedInAndLogout() {
		// A token unique to this run marks the user as logged in.
		PreferenceUtil.setString(app, "key_token", "t-" + System.nanoTime());
		// Another open screen, which logout must also finish.
		ContactUsActivity other = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		SettingActivity a = open();
		a.findViewById(R.id.layout_modify_pwd).performClick();
		next(a, ModifyPasswordActivity.class);
		a.findViewById(R.id.layout_feedback).performClick();
		next(a, FeedBackActivity.class);

		View logout = a.findViewById(R.id.logout_button);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		// Cancelling the confirm dialog leaves the settings screen open.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
		assertFalse(a.isFinishing());
		logout.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The default x separates a missing key from one cleared to an empty string; only the
		// latter passes.
		assertEquals("", PreferenceUtil.getString(app, "key_token", "x"));
		assertTrue(a.isFinishing() && other.isFinishing());
		// The login screen started after logout has no isResult extra, unlike the one opened from
		// a row.
		assertFalse(next(a, LoginActivity.class).hasExtra("isResult"));
		assertEquals(View.GONE, open().findViewById(R.id.logout_button).getVisibility());
	}
}
