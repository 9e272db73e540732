/*
 * Drives the main screen against a simulated Bluetooth LE scale. openHome registers an account
 * with two members and starts MainActivity with scanning on; found and connect feed the scan
 * callback and the GATT connection; frame pushes a weight notification; gauge reads back what the
 * weight gauge draws. The helpers share the gatt, notify, main and pager fields, so openHome must
 * run before found or connect, and connect before frame. The tests cover scanning, connection
 * state text, weight and BMI display, the member chosen for a weight, reconnection, saving, and
 * bitmap recycling across CircleView instances.
 */
package com.prinero.treadmill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.prinero.treadmill.activity.MainActivity;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.service.BluetoothLeService;
import com.prinero.treadmill.view.CircleView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScaleTest extends AppHarness {
	/**
	 * Every helper looks the scale up by this one address, so found and connect reach the same
	 * shadow device and its GATT list.
	 */
	private static final String ADDR = "C8:FD:19:00:00:01";
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic notify;
	private Activity main;
	private ViewPager pager;

	/** An account (no height, no weight) with members 甲 (53 kg, 170 cm) and 乙 (51 kg, 160 cm), its home screen open with Bluetooth on. */
	private String openHome() {
		String token = newAccount(newMobile(), "pw");
		call("method", "register", "msgToken", token, "nickName", "甲", "weight", "53", "height", "170");
		call("method", "register", "msgToken", token, "nickName", "乙", "weight", "51", "height", "160");
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// Routes binds to BluetoothLeService to a service instance built by Robolectric, so
		// MainActivity's bind receives that service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		PreferenceUtil.setString(app, "key_token", token);
		PreferenceUtil.setBoolean(app, "auto_check_update", false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pager = main.findViewById(R.id.member_viewpage);
		// The screen counts as ready only when the member pager holds four pages and a scan
		// callback is registered; found needs that callback.
		until(() -> pager.getAdapter().getCount() == 4 && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		return token;
	}

	private String state() {
		return ((TextView) main.findViewById(R.id.connect_state)).getText().toString();
	}

	private void found(String name) {
		BluetoothDevice device = adapter.getRemoteDevice(ADDR);
		shadowOf(device).setName(name);
		// getSingleLeScanCallback expects exactly one registered callback. The scan record is
		// empty, so the app has only the device name to go on, as the Mi Band case in
		// scanFramesAndReconnect shows.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		idle();
	}

	private void connect() {
		found("Body-Scale");
		// The app's connect call, made on seeing the scale's name, is what creates this first GATT
		// on the shadow device.
		gatt = shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts().get(0);
		// The service and characteristic get random UUIDs, so the test expects the app to use a
		// notify characteristic it has not matched by UUID. The descriptor uses the standard
		// Client Characteristic Configuration UUID, which enabling notifications writes to.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		shadowOf(gatt).addDiscoverableService(service);
		// Reports the connection; after this the app is expected to discover services and stop
		// scanning.
		shadowOf(gatt).notifyConnection(ADDR);
		idle();
	}

	/** The scale sends a frame: 0x5A, weight in half-tenths of a kg at bytes 4-5, 20 bytes. */
	private void frame(int first, int length, int tenths) {
		byte[] f = new byte[length];
		f[0] = (byte) first;
		// tenths * 2 is split big-endian across bytes 4 and 5. For example, 500 gives 1000, stored
		// as 0x03 then 0xE8, which DataUtil reads as 50.0 kg.
		f[4] = (byte) (tenths * 2 >> 8);
		f[5] = (byte) (tenths * 2);
		notify.setValue(f);
		// Delivers the frame as a notification would, through the app's own GATT callback.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		idle();
	}

	/** The texts CircleView draws: BMI, weight, unit. */
	private List<String> gauge() {
		List<String> texts = new ArrayList<>();
		// The anonymous Canvas records each drawText string instead of painting it, so the list
		// order is the order in which CircleView draws the strings.
		main.findViewById(R.id.weight_Progress_Bar).draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** The scale is found and connected, a 50.0 kg frame shows on the gauge with BMI, the pager jumps to the nearest member. */
	@Test
	public void weighingShowsWeightBmiAndNearestMember() {
		openHome();
		assertEquals("正在搜索设备...", state());
		connect();
		// Connecting must stop scanning, so no scan callbacks remain.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals("已连接", state());
		frame(0x5A, 20, 500);
		assertEquals(50.0, ((CircleView) main.findViewById(R.id.weight_Progress_Bar)).getProgress(), 0);
		assertEquals(List.of("BMI:19.5标准", "50.0", "kg"), gauge());
		// 50 kg is 1 kg from 乙 and 3 kg from 甲, so the pager moves to 乙's page, item 2.
		assertEquals(2, pager.getCurrentItem());
		// The unit is read at draw time: changing only the preference makes the next drawing show
		// pounds, with 50.0 kg appearing as 110.2 lb.
		PreferenceUtil.setString(app, "key_unit", "lb");
		assertEquals(List.of("BMI:19.5标准", "110.2", "lb"), gauge());
	}

	/** Other devices are passed over; bad frames change nothing; no member within 5 kg gives BMI unknown; a drop reconnects. */
	@Test
	public void scanFramesAndReconnect() {
		openHome();
		found("Mi Band");
		assertTrue(shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts().isEmpty());
		assertEquals("正在搜索设备...", state());
		connect();
		// A wrong header and a 19-byte frame both weigh 0, so the gauge still shows BMI:0 and 0.0.
		frame(0x5B, 20, 500);
		frame(0x5A, 19, 500);
		assertEquals(List.of("BMI:0", "0.0", "kg"), gauge());
		// 70 kg is 17 kg from 甲 and 19 kg from 乙, beyond the 5 kg limit. No member is chosen, BMI
		// is unknown and the pager stays at item 0.
		frame(0x5A, 20, 700);
		assertEquals(List.of("BMI:未知", "70.0", "kg"), gauge());
		assertEquals(0, pager.getCurrentItem());
		shadowOf(gatt).notifyDisconnection(ADDR);
		// The shadow reports the drop at once; the reconnect only happens once the looper runs.
		assertFalse(shadowOf(gatt).isConnected());
		idle();
		assertTrue(shadowOf(gatt).isConnected());
		assertEquals("已连接", state());
	}

	/** Recycling one gauge leaves the bitmaps that another gauge draws intact. */
	@Test
	public void recycledGaugeLeavesOthersIntact() {
		CircleView first = new CircleView(app, null), second = new CircleView(app, null);
		// first is recycled before second draws. second must report two bitmaps, neither of them
		// recycled, so recycling one view does not free bitmaps the other draws.
		first.recycle();
		List<Boolean> recycled = new ArrayList<>();
		second.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				recycled.add(bitmap.isRecycled());
			}
		});
		assertEquals(List.of(false, false), recycled);
	}

	private static JSONObject member(String token, int i) {
		// Reads member i from the server's index listing. In this account, index 1 holds 甲 (weight
		// 53) and index 2 holds 乙.
		return call("method", "index", "msgToken", token).optJSONObject("result").optJSONArray("appUserInfoResults").optJSONObject(i);
	}

	/** Save needs a login, a reading and a member page; then the member's weight is on the server. */
	@Test
	public void saveRecordsTheReadingForTheMemberShown() {
		// An empty token means no login, so save is refused before any reading matters.
		PreferenceUtil.setString(app, "key_token", "");
		ActivityController<MainActivity> guest = Robolectric.buildActivity(MainActivity.class).setup();
		guest.get().findViewById(R.id.button_save).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		// Destroys the guest screen so that only the logged-in MainActivity remains for the rest
		// of the test.
		guest.pause().stop().destroy();
		String token = openHome();
		connect();
		View save = main.findViewById(R.id.button_save);
		save.performClick();
		// The scale is connected but no frame has arrived yet, so there is no reading to save.
		assertEquals("无效数据", ShadowToast.getTextOfLatestToast());
		frame(0x5A, 20, 500);
		// Item 3 has no member, so save asks for one; paging back to item 2 selects 乙.
		main.findViewById(R.id.button_page_right).performClick();
		save.performClick();
		assertEquals("请选择人员", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.button_page_left).performClick();
		save.performClick();
		// Saving goes through the server, so the test waits for the success toast rather than
		// checking for it at once.
		until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("乙", member(token, 2).optString("nickName"));
		assertEquals("50.0", member(token, 2).optString("lastWeight"));
		// 甲's weight must be untouched, proving the reading went only to the member shown.
		assertEquals("53", member(token, 1).optString("lastWeight"));
	}
}
