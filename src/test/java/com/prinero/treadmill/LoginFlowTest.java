package com.prinero.treadmill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.prinero.treadmill.activity.LoginActivity;
import com.prinero.treadmill.activity.MainActivity;
import com.prinero.treadmill.activity.RegisterActivity;
import com.prinero.treadmill.activity.RetrievePasswordActivity;
import com.prinero.treadmill.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** Start, log in, register, retrieve password, third-party login, skip login. */
public class LoginFlowTest extends AppHarness {

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts whatever activity the manifest marks as launcher, so the test follows the manifest
	 * rather than a fixed class.
	 */
	private static Activity launch() throws Exception {
		Intent i = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(ctx(), cls)).setup().get();
	}

	/**
	 * Fails unless the next started intent targets cls, then builds cls with that intent so its
	 * extras reach the new screen.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The default "" makes a missing key and a cleared one read the same.
	 */
	private static String pref(String key) {
		return PreferenceUtil.getString(ctx(), key, "");
	}

	private static void saveLogin(String account, String password) {
		PreferenceUtil.setString(ctx(), "user_account", account);
		PreferenceUtil.setString(ctx(), "user_password", password);
	}

	/**
	 * A missing field fails the test as an AssertionError rather than a checked exception.
	 */
	private static Field field(Activity a, String name) {
		try {
			Field f = a.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** The code that the SMS brings to the phone; the server checks it, the screen never sees it. */
	private static String sms(String mobile) {
		// The code reaches the server some time after the tap, so its record is polled.
		until(() -> SERVER.smsCode(mobile) != null);
		return SERVER.smsCode(mobile);
	}

	/**
	 * MainActivity starts only after the server answers, so the start is awaited before the login
	 * screen must be finishing.
	 */
	private static void opensMain(Activity a) {
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Logs in straight against the server; returns "" when there is no result object, so a
	 * rejected password reads as empty.
	 */
	private static String serverLogin(String mobile, String password) {
		JSONObject result = call("method", "login", "username", mobile, "password", password).optJSONObject("result");
		return result == null ? "" : result.optString("msgToken");
	}

	/** The launcher opens the login screen with the saved account; the password only when remembered. */
	@Test
	public void startFillsSavedAccount() throws Exception {
		// Auto login is on but no password is saved, so the start must not try to log in; no toast
		// shows that.
		PreferenceUtil.setString(ctx(), "user_account", "13912345678");
		PreferenceUtil.setBoolean(ctx(), "is_auto_login", true);
		Activity a = launch();
		assertTrue(a instanceof LoginActivity);
		assertEquals("13912345678", text(a, R.id.login_telephone));
		assertEquals("", text(a, R.id.login_password));
		assertNull(toast());
		// Auto login alone never fills the password; only is_remember_password does.
		PreferenceUtil.setBoolean(ctx(), "is_auto_login", false);
		PreferenceUtil.setString(ctx(), "user_password", "secret");
		assertEquals("", text(launch(), R.id.login_password));
		PreferenceUtil.setBoolean(ctx(), "is_remember_password", true);
		a = launch();
		assertEquals("secret", text(a, R.id.login_password));
		// Auto login is off now, so nothing else is started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** With auto login on and a saved account and password, the start logs in by itself. */
	@Test
	public void startLogsInByItself() throws Exception {
		String m = newMobile(), token = newAccount(m, "pw1");
		saveLogin(m, "pw1");
		PreferenceUtil.setBoolean(ctx(), "is_auto_login", true);
		opensMain(launch());
		assertEquals(token, pref("key_token"));
	}

	/** The right password saves key_token and the account, and opens MainActivity; the password only when remembered. */
	@Test
	public void logIn() {
		String m = newMobile(), token = newAccount(m, "right");
		Activity a = open(LoginActivity.class);
		type(a, R.id.login_telephone, m);
		type(a, R.id.login_password, "right");
		tap(a, R.id.login_btn);
		opensMain(a);
		assertEquals(token, pref("key_token"));
		assertEquals(m, pref("user_account"));
		// is_remember_password is off by default, so the password is not stored.
		assertEquals("", pref("user_password"));
		PreferenceUtil.setBoolean(ctx(), "is_remember_password", true);
		a = open(LoginActivity.class);
		type(a, R.id.login_password, "right");
		tap(a, R.id.login_btn);
		opensMain(a);
		assertEquals("right", pref("user_password"));
	}

	/** Log in: empty phone and password toast; a wrong password shows the server's error and saves no token. */
	@Test
	public void logInErrors() {
		String m = newMobile();
		newAccount(m, "right");
		Activity a = open(LoginActivity.class);
		tap(a, R.id.login_btn);
		assertEquals("请输入手机号", toast());
		type(a, R.id.login_telephone, m);
		tap(a, R.id.login_btn);
		assertEquals("请输入密码", toast());
		type(a, R.id.login_password, "wrong");
		tap(a, R.id.login_btn);
		// The wrong-password message comes from the server's answer, so it is awaited.
		until(() -> "用户名或密码错误".equals(toast()));
		assertEquals("", pref("key_token"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	/** register_text opens the form; the fetched code registers the mobile, saves its token, opens MainActivity. */
	@Test
	public void register() {
		String m = newMobile();
		Activity login = open(LoginActivity.class);
		tap(login, R.id.register_text);
		Activity r = follow(login, RegisterActivity.class);
		type(r, R.id.register_phone, m);
		tap(r, R.id.get_verifycode_btn);
		type(r, R.id.register_verifycode, sms(m));
		type(r, R.id.register_password, "pw");
		tap(r, R.id.register_btn);
		opensMain(r);
		// The saved token must equal one the server hands out for a fresh login with the same
		// mobile and password.
		assertEquals(serverLogin(m, "pw"), pref("key_token"));
		assertFalse(pref("key_token").isEmpty());
	}

	/** Register: empty fields and a wrong code toast; a taken mobile shows the server's error; no token saved. */
	@Test
	public void registerErrors() {
		String m = newMobile();
		newAccount(m, "pw");
		Activity r = open(RegisterActivity.class);
		tap(r, R.id.register_btn);
		assertEquals("请输入手机号", toast());
		type(r, R.id.register_phone, m);
		tap(r, R.id.register_btn);
		assertEquals("请输入密码", toast());
		type(r, R.id.register_password, "pw2");
		tap(r, R.id.register_btn);
		assertEquals("请输入验证码", toast());
		tap(r, R.id.get_verifycode_btn);
		String code = sms(m);
		// Appending a digit always gives a code other than the one sent.
		type(r, R.id.register_verifycode, code + "1");
		tap(r, R.id.register_btn);
		until(() -> "验证码不正确".equals(toast()));
		type(r, R.id.register_verifycode, code);
		tap(r, R.id.register_btn);
		until(() -> "该手机号已注册".equals(toast()));
		assertEquals("", pref("key_token"));
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	/** Register: the code button needs a phone, then turns off and counts down each second until it offers a new code. */
	@Test
	public void verifyCodeCountdown() throws Exception {
		Activity r = open(RegisterActivity.class);
		Button b = r.findViewById(R.id.get_verifycode_btn);
		tap(r, R.id.get_verifycode_btn);
		assertEquals("请输入手机号", toast());
		assertTrue(b.isEnabled());
		type(r, R.id.register_phone, newMobile());
		tap(r, R.id.get_verifycode_btn);
		assertFalse(b.isEnabled());
		assertEquals("获取验证码", b.getText().toString());
		// The button keeps its first text until the first tick, which shows 59.
		until(() -> "重新获取(59)".equals(b.getText().toString()));
		assertFalse(b.isEnabled());
		// timeSpan holds the seconds left; at 1 the next tick ends the countdown and enables the
		// button again.
		field(r, "timeSpan").set(r, 1); // skips 58 real seconds
		until(b::isEnabled);
		assertEquals("获取验证码", b.getText().toString());
	}

	/** forgetpass_text opens the form; a wrong code toasts; the fetched code sets the new password, which logs in. */
	@Test
	public void retrievePassword() {
		String m = newMobile();
		newAccount(m, "old");
		Activity login = open(LoginActivity.class);
		tap(login, R.id.forgetpass_text);
		Activity r = follow(login, RetrievePasswordActivity.class);
		type(r, R.id.retrieve_phone, m);
		type(r, R.id.retrieve_password, "new");
		tap(r, R.id.get_verifycode_btn);
		String code = sms(m);
		type(r, R.id.retrieve_verifycode, code + "1");
		tap(r, R.id.retrieve_btn);
		until(() -> "验证码不正确".equals(toast()));
		type(r, R.id.retrieve_verifycode, code);
		tap(r, R.id.retrieve_btn);
		// The new password reaches the server asynchronously, so it is polled; after that the old
		// one must fail.
		until(() -> !serverLogin(m, "new").isEmpty());
		assertEquals("", serverLogin(m, "old"));
		login = open(LoginActivity.class);
		type(login, R.id.login_telephone, m);
		type(login, R.id.login_password, "new");
		tap(login, R.id.login_btn);
		opensMain(login);
		assertEquals(serverLogin(m, "new"), pref("key_token"));
	}

	/**
	 * The token is cleared first, so the value read afterwards comes from this login alone.
	 */
	private static String social(int button) {
		PreferenceUtil.setString(ctx(), "key_token", "");
		Activity a = open(LoginActivity.class);
		tap(a, button);
		opensMain(a);
		return pref("key_token");
	}

	/** Each sign-in button logs in to its platform's account; the same button again reaches the same account. */
	@Test
	public void thirdPartyLogin() {
		int[] buttons = { R.id.qq_login_button, R.id.weixin_login_button, R.id.sina_login_button };
		String[] platforms = { "QQ", "Wechat", "SinaWeibo" };
		Set<String> tokens = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			String token = social(buttons[i]);
			assertFalse(token.isEmpty());
			// Set.add returns false on a duplicate, so each platform must give its own account.
			assertTrue(tokens.add(token));
			assertEquals(token, social(buttons[i]));
			// The nickname's prefix shows the account belongs to that button's platform.
			assertTrue(call("method", "index", "msgToken", token).optJSONObject("result")
					.optJSONArray("appUserInfoResults").optJSONObject(0).optString("nickName").startsWith(platforms[i]));
		}
	}

	/** Skip opens MainActivity without a token. */
	@Test
	public void skipLogin() {
		Activity a = open(LoginActivity.class);
		tap(a, R.id.skip_login);
		opensMain(a);
		assertEquals("", pref("key_token"));
	}
}
