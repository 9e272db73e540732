/*
 * Robolectric tests of three account pages. Each test logs in a newly registered account by
 * storing its token under key_token. Server replies reach the app on other threads, so each check
 * after an action waits through until. call queries the server directly to confirm what the app
 * sent. changePassword checks the order of input checks, feedback checks list rows and sending,
 * and aboutAndContact checks the update flow and the contact intents.
 */
package com.prinero.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinero.treadmill.activity.AboutActivity;
import com.prinero.treadmill.activity.ContactUsActivity;
import com.prinero.treadmill.activity.FeedBackActivity;
import com.prinero.treadmill.activity.ModifyPasswordActivity;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.UpdateCilent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountPagesTest extends AppHarness {
	/**
	 * The same preference file the activities read, so a token stored through this context logs
	 * them in.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * newAccount registers through the SMS code; storing the returned token under key_token is
	 * what makes the pages see a logged-in user.
	 */
	private String login(String mobile, String password) {
		String token = newAccount(mobile, password);
		PreferenceUtil.setString(app, "key_token", token);
		return token;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void toast(String expected) {
		// Waits rather than asserts once, since toasts that follow a server reply appear only
		// after the reply is handled on the main looper.
		until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Empty fields, wrong original password, success; the new password then logs in. */
	@Test
	public void changePassword() {
		String mobile = newMobile();
		String token = login(mobile, "old111");
		// setup takes the activity through create, start and resume, as opening the page would.
		ModifyPasswordActivity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		// Both fields are empty here; the first toast shows that the original password is checked
		// before the new one.
		click(a, R.id.submit_button);
		toast("请输入原密码");
		((EditText) a.findViewById(R.id.old_password)).setText("bad000");
		click(a, R.id.submit_button);
		toast("请输入新密码");
		((EditText) a.findViewById(R.id.new_password)).setText("new222");
		click(a, R.id.submit_button);
		// Both fields are now filled but the original is wrong, so this toast comes from the
		// server's rejection, not from a local check.
		toast("原密码不正确");
		((EditText) a.findViewById(R.id.old_password)).setText("old111");
		click(a, R.id.submit_button);
		toast("修改成功");
		// Logging in with the new password returns the same token, showing the change was made on
		// the existing account.
		assertEquals(token, call("method", "login", "username", mobile, "password", "new222")
				.optJSONObject("result").optString("msgToken"));
	}

	/** Own messages with replies listed; empty text toast; a sent message is held by the server. */
	@Test
	public void feedback() {
		String token = login(newMobile(), "pw1234");
		// Seeded before the page opens, so the list it loads holds exactly this one message.
		call("method", "guestbook", "msgToken", token, "content", "秤不准");
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListView list = a.findViewById(R.id.question_listview);
		until(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("问：秤不准", ((TextView) row.findViewById(R.id.text_question)).getText().toString());
		// The message has no reply yet, so only the answer prefix shows.
		assertEquals("答：", ((TextView) row.findViewById(R.id.text_answer)).getText().toString());
		click(a, R.id.button_send);
		toast("请输入意见");
		((EditText) a.findViewById(R.id.text_feed)).setText("希望支持英制");
		click(a, R.id.button_send);
		toast("提交成功");
		assertEquals("", text(a, R.id.text_feed));
		// Index 1: the seeded message is at 0 and the newly sent one comes after it.
		assertEquals("希望支持英制", call("method", "myguestbook", "msgToken", token).optJSONObject("result")
				.optJSONArray("listGuestBook").optJSONObject(1).optString("content"));

		// An empty token counts as logged out, so opening the page this time shows the login toast
		// instead of loading.
		PreferenceUtil.setString(app, "key_token", "");
		Robolectric.buildActivity(FeedBackActivity.class).setup();
		toast("请登录");
	}

	/** Name and version; marker and tapped check; contact dial and web intents. */
	@Test
	public void aboutAndContact() throws Exception {
		// Clears the static updateClient field through reflection, so this test starts with it
		// null whatever an earlier test left there.
		java.lang.reflect.Field f = UpdateCilent.class.getDeclaredField("updateClient");
		f.setAccessible(true);
		f.set(null, null);
		// Version 0 on the server means nothing newer, so the check reports up to date and the
		// marker stays hidden.
		SERVER.setLatestVersion(0, "", false);
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("智能体脂秤：V1.0", text(a, R.id.app_version));
		click(a, R.id.layout_update_app);
		toast("您当前已经是最新版本");
		assertEquals(View.GONE, a.findViewById(R.id.flag_new_app).getVisibility());
		try {
			// Version 2 with notes joined by "|"; the assertion below expects the dialog to show
			// them on separate lines.
			SERVER.setLatestVersion(2, "修复称重|优化界面", false);
			AboutActivity b = Robolectric.buildActivity(AboutActivity.class).setup().get();
			until(() -> b.findViewById(R.id.flag_new_app).getVisibility() == View.VISIBLE);
			click(b, R.id.layout_update_app);
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修复称重\n优化界面", shadowOf(d).getMessage().toString());
			assertEquals("以后再说", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		} finally {
			// Restored in finally so later tests see no update even when an assertion here fails.
			SERVER.setLatestVersion(0, "", false);
		}

		click(a, R.id.layout_contact_us);
		// The intent the About page recorded is used to build ContactUsActivity, so that page gets
		// exactly what the click would have sent.
		Intent contact = shadowOf(a).getNextStartedActivity();
		ContactUsActivity c = Robolectric.buildActivity(ContactUsActivity.class, contact).setup().get();
		click(c, R.id.layout_telphone);
		Intent dial = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Only the scheme is checked, not the number or address, so changing the contact details
		// does not break the test.
		assertTrue(dial.getDataString().startsWith("tel:"));
		click(c, R.id.layout_guanwang);
		Intent web = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http"));
	}
}
