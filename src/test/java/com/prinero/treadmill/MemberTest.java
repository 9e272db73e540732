/*
 * Tests adding, editing and deleting members through AddMemberActivity, opened from the home page,
 * the mine tab or directly, and checks each outcome on SERVER through listed. Before each test,
 * storage is marked mounted and MediaStand answers media store calls for the camera path. account
 * creates the data on the server. main starts MainActivity and waits for its member list, and
 * opened builds the AddMemberActivity that main launched. The fields main and sent carry that
 * state between the helpers, so opened must follow a tap on main. type, pick and save operate the
 * edit screen's dialogs and the ok button.
 */
package com.prinero.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinero.treadmill.activity.AddMemberActivity;
import com.prinero.treadmill.activity.LoginActivity;
import com.prinero.treadmill.activity.MainActivity;
import com.prinero.treadmill.activity.SettingActivity;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;

import java.io.InputStream;
import java.net.URL;
import java.time.Year;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MemberTest extends AppHarness {
	/**
	 * Set by main(...) and read by opened and the tests.
	 */
	private Activity main;
	/**
	 * Set by opened, so a test can later deliver a result for that same intent back to main.
	 */
	private Intent sent;

	/** Stand-in for the media store, which scans the camera's output file before the camera app starts: hands it back. */
	public static class MediaStand extends ContentProvider {
		/**
		 * Answers any call by returning the arg path as a file Uri under EXTRA_STREAM; the other
		 * methods do nothing.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void mountStorage() {
		// photoWithoutStorageOnlyToasts overrides this state to unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
	}

	/** A new account with the given nick and members; returns its token. */
	static String account(String nick, String... members) {
		// Every member gets gender 男, height 170 and weight 70. Later tests expect these back, and
		// in pounds 154.3 (70 × 2.20462 ≈ 154.32).
		String token = newAccount(newMobile(), "pw");
		call("method", "editUserInfo", "msgToken", token, "nickName", nick);
		for (String m : members) {
			call("method", "register", "msgToken", token, "nickName", m, "gender", "男", "height", "170", "weight", "70");
		}
		return token;
	}

	/**
	 * Returns the first entry with this nickname or null, so tests append newMobile to nicknames
	 * to keep them unique.
	 */
	static JSONObject listed(String account, String nick) {
		JSONArray all = call("method", "index", "msgToken", account).optJSONObject("result").optJSONArray("appUserInfoResults");
		for (int i = 0; i < all.length(); i++) {
			if (nick.equals(all.optJSONObject(i).optString("nickName"))) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}

	/** MainActivity logged in with token (or not), once the home page has the members; then the mine tab if asked. */
	private void main(String token, int members, boolean mine) {
		// Turning the update check off keeps an update dialog out of the dialogs read with
		// getLatestDialog.
		PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "auto_check_update", false);
		// A null token leaves whatever token is already stored.
		if (token != null) {
			PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_token", token);
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The count includes the account's own entry: account("主人") gives 1, and two members give
		// 3.
		until(() -> GVariable.memberList.size() == members);
		if (mine) {
			tap(main, R.id.mine_layout);
		}
	}

	/** The AddMemberActivity that the last tap started. */
	private Activity opened() {
		sent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddMemberActivity.class.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(AddMemberActivity.class, sent).setup().get();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the work posted by the click, such as showing a dialog, before the caller
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, String name) {
		tap(a, R.id.layout_user_name);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_text_input)).setText(name);
		d.findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * The item must be in the list, since the scan has no end bound. The click passes i as both
	 * position and id.
	 */
	static void pick(Activity a, int row, String item) {
		tap(a, row);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.unit_listview);
		int i = 0;
		while (!item.equals(list.getAdapter().getItem(i))) {
			i++;
		}
		list.performItemClick(null, i, i);
	}

	/**
	 * Depth-first search that returns the first view of the class, the root included, or null.
	 */
	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void save(Activity a, String toast) {
		tap(a, R.id.btn_ok);
		until(a::isFinishing);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/**
	 * Builds a result intent carrying a size × size bitmap under the extra data, as the album and
	 * crop results use here.
	 */
	static Intent data(int size) {
		return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void addMemberFromHomeWithEveryFieldAndAlbumPhoto() throws Exception {
		String acc = account("主人");
		main(acc, 1, false);
		tap(main, R.id.button_add_member);
		Activity add = opened();
		assertEquals("添加成员", text(add, R.id.title_text));
		String nick = "李四" + newMobile();
		type(add, nick);
		pick(add, R.id.layout_user_sex, "女");
		tap(add, R.id.layout_user_age);
		AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 0 is January.
		find(date.getWindow().getDecorView(), DatePicker.class).updateDate(1990, 0, 1);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pick(add, R.id.layout_user_height, "165");
		pick(add, R.id.layout_user_weight, "55");
		pick(add, R.id.layout_user_waistline, "70");
		pick(add, R.id.layout_user_hipline, "90");
		pick(add, R.id.layout_user_target, "50");
		// Only the year difference is expected. A first-of-January birth gives that age for the
		// whole current year.
		String age = String.valueOf(Year.now().getValue() - 1990);
		assertEquals("女 " + age + " 165 55 70 90 50", text(add, R.id.text_user_sex) + " " + text(add, R.id.text_user_age) + " "
				+ text(add, R.id.text_user_height) + " " + text(add, R.id.text_user_weight) + " "
				+ text(add, R.id.text_user_waistline) + " " + text(add, R.id.text_user_hipline) + " "
				+ text(add, R.id.text_user_target));
		tap(add, R.id.layout_user_photo);
		tap(add, R.id.layout_photo_by_album_taken_container);
		Intent album = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", album.getAction() + " " + album.getType());
		shadowOf(add).receiveResult(album, Activity.RESULT_OK, data(100));
		save(add, "添加成功");
		JSONObject m = listed(acc, nick);
		assertEquals("女 " + age + " 165 55 70 90 50", m.optString("gender") + " " + m.optString("age") + " "
				+ m.optString("height") + " " + m.optString("weight") + " " + m.optString("waistline") + " "
				+ m.optString("hipline") + " " + m.optString("targetWeight"));
		// Reads the stored image URL to check that the upload produced a non-empty file.
		try (InputStream in = new URL(m.optString("userImg")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	/** The camera's picture goes to the crop app and the cropped one is uploaded; a name is required. */
	@Test
	public void cameraPhotoIsCroppedAndNameIsRequired() {
		String acc = account("主人");
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_token", acc);
		Activity add = Robolectric.buildActivity(AddMemberActivity.class).setup().get();
		// With no name typed, ok must only toast and leave the screen open.
		tap(add, R.id.btn_ok);
		assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		tap(add, R.id.layout_user_photo);
		tap(add, R.id.layout_photo_by_phone_taken_container);
		Intent camera = shadowOf(add).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no data. The picture is the file named by EXTRA_OUTPUT, and the crop
		// request must point at that same Uri.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(add).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		shadowOf(add).receiveResult(crop, Activity.RESULT_OK, data(80));
		String nick = "王" + newMobile();
		type(add, nick);
		save(add, "添加成功");
		assertTrue(listed(acc, nick).optString("userImg").startsWith("http://127.0.0.1:" + SERVER.port() + "/files/"));
	}

	@Test
	public void mineRowsEditOwnProfileAndMember() {
		String own = "主" + newMobile(), member = "成员" + newMobile();
		String acc = account(own, member);
		main(acc, 2, true);
		tap(main, R.id.layout_account_info);
		Activity profile = opened();
		assertEquals("个人资料 " + own, text(profile, R.id.title_text) + " " + text(profile, R.id.text_user_name));
		// The own profile hides the delete button, while a member's shows it.
		assertEquals(View.GONE, profile.findViewById(R.id.delect_member_btn).getVisibility());
		type(profile, own + "改");
		save(profile, "修改成功");
		assertTrue(listed(acc, own + "改") != null);
		// Delivering RESULT_OK for the intent kept in sent is followed by the mine tab showing the
		// new nick.
		shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
		until(() -> text(main, R.id.account_nick).equals(own + "改"));

		((ListView) main.findViewById(R.id.member_listview)).performItemClick(null, 0, 0);
		Activity edit = opened();
		assertEquals(member + " 170 70", text(edit, R.id.text_user_name) + " " + text(edit, R.id.text_user_height) + " "
				+ text(edit, R.id.text_user_weight));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.delect_member_btn).getVisibility());
		pick(edit, R.id.layout_user_height, "175");
		save(edit, "修改成功");
		assertEquals("175", listed(acc, member).optString("height"));
	}

	/** In pounds the fields show converted weights, an empty target stays empty, and saving keeps the stored kilograms. */
	@Test
	public void poundsEditKeepsStoredKilograms() {
		String member = "磅" + newMobile();
		String acc = account("主人", member);
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_unit", "lb");
		main(acc, 2, true);
		((ListView) main.findViewById(R.id.member_listview)).performItemClick(null, 0, 0);
		Activity edit = opened();
		// 70 kg shows as 154.3 with unit lb. The target stays empty because account registers no
		// target weight.
		assertEquals("154.3 lb|", text(edit, R.id.text_user_weight) + " " + text(edit, R.id.unit_user_weight) + "|"
				+ text(edit, R.id.text_user_target));
		save(edit, "修改成功");
		// Converting 154.3 lb back would give about 69.99, so a stored 70 shows the kilograms were
		// kept.
		assertEquals("70", listed(acc, member).optString("weight"));
	}

	/** Without external storage the camera and album choices only say so. */
	@Test
	public void photoWithoutStorageOnlyToasts() {
		// Overrides the mounted state set before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity add = Robolectric.buildActivity(AddMemberActivity.class).setup().get();
		for (int choice : new int[] { R.id.layout_photo_by_phone_taken_container, R.id.layout_photo_by_album_taken_container }) {
			tap(add, R.id.layout_user_photo);
			tap(add, choice);
			assertEquals("无sd卡", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(add).getNextStartedActivity());
		}
	}

	@Test
	public void memberDeletedOnlyAfterConfirm() {
		String member = "删" + newMobile();
		String acc = account("主人", member);
		main(acc, 2, true);
		((ListView) main.findViewById(R.id.member_listview)).performItemClick(null, 0, 0);
		Activity edit = opened();
		tap(edit, R.id.delect_member_btn);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定删除此成员？", ((TextView) confirm.findViewById(R.id.text_content)).getText().toString());
		confirm.findViewById(R.id.btn_cancle).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(listed(acc, member) != null);
		tap(edit, R.id.delect_member_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		until(edit::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(listed(acc, member));
	}

	@Test
	public void mineTabShowsAccountAndMembersAndOpensSettings() {
		String acc = account("王五", "甲", "乙");
		main(acc, 3, true);
		assertEquals("王五", text(main, R.id.account_nick));
		ListView list = main.findViewById(R.id.member_listview);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_member_list).getVisibility());
		// Only the two members are rows; the account's own entry, counted in memberList, is not.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("昵称：乙 性别：男 身高：170", ((TextView) row.findViewById(R.id.member_nick)).getText() + " "
				+ ((TextView) row.findViewById(R.id.member_sex)).getText() + " "
				+ ((TextView) row.findViewById(R.id.member_height)).getText());
		assertNull(shadowOf(main).getNextStartedActivity());
		tap(main, R.id.button_setting);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// Opened from the mine tab, the settings intent carries no isResult extra, unlike the
		// login request below.
		assertFalse(settings.hasExtra("isResult"));
	}

	/** Without a token the mine tab asks for login; back with a token it shows the account; an expired one logs out. */
	@Test
	public void mineTabWithoutTokenAsksLoginAndRefreshesOnReturn() {
		main(null, 0, true);
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertTrue(login.intent.getBooleanExtra("isResult", false));
		assertEquals(View.GONE, main.findViewById(R.id.layout_member_list).getVisibility());
		// The new token is stored before the result arrives, so the refresh after login reads the
		// 赵六 account.
		PreferenceUtil.setString(main, "key_token", account("赵六", "丙"));
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
		until(() -> text(main, R.id.account_nick).equals("赵六"));
		assertEquals(1, ((ListView) main.findViewById(R.id.member_listview)).getAdapter().getCount());

		// An unknown token plus a settings result leads to finishing, the login screen and a
		// cleared token.
		PreferenceUtil.setString(main, "key_token", "expired");
		tap(main, R.id.button_setting);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		until(main::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PreferenceUtil.getString(main, "key_token", ""));
	}

	/** The mine tab's answer that arrives after the screen is gone changes nothing. */
	@Test
	public void mineAnswerAfterScreenGoneIsDropped() throws Exception {
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_token", account("孙七"));
		// The controller is kept so the screen can later be paused, stopped and destroyed.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		until(() -> GVariable.memberList.size() == 1);
		tap(main, R.id.mine_layout);
		PreferenceUtil.setString(main, "key_token", "expired");
		tap(main, R.id.button_setting);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		// The screen is destroyed right after the result, before its answer can be handled.
		screen.pause().stop().destroy();
		// Idles the main looper for 1.5 s of real time so any late answer is processed. The token
		// must stay expired instead of being cleared.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
		}
		assertEquals("expired", PreferenceUtil.getString(main, "key_token", ""));
	}
}
