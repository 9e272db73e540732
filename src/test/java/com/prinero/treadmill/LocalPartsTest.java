/*
 * Exercises three groups of local app parts under Robolectric: the crash path that turns an
 * uncaught worker-thread error into a BugReportActivity whose submit reaches SERVER; the people
 * and weight tables with the people picker dialog; and the unbind dialog with the side menu
 * adapter. The static helpers are shared by the tests. reset clears a static field before the
 * tables are opened, text reads a TextView inside a view, and host builds a plain Activity to own
 * dialogs and adapters.
 */
package com.prinero.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinero.treadmill.activity.BugReportActivity;
import com.prinero.treadmill.adapter.SideMenuListAdapter;
import com.prinero.treadmill.db.PeopleDataSupport;
import com.prinero.treadmill.db.WeightDataSupport;
import com.prinero.treadmill.dialog.SelectPeopleDialog;
import com.prinero.treadmill.dialog.UnbindBleDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class LocalPartsTest extends AppHarness {

	/**
	 * Sets the static field mDataSupport of cls to null through reflection. Null works as the
	 * target only because the field is static. A class without that field makes getDeclaredField
	 * throw NoSuchFieldException, which fails the test.
	 */
	private static void reset(Class<?> cls) throws Exception {
		java.lang.reflect.Field f = cls.getDeclaredField("mDataSupport");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** An uncaught error on a worker thread opens BugReportActivity with it; submit sends it, cancel closes. */
	@Test
	public void crashReport() throws Exception {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("秤数据损坏");
		});
		// join returns only after the worker has ended, and the uncaught-exception handler runs on
		// that thread before it ends, so the kill and the started intent exist before the asserts
		// below.
		worker.start();
		worker.join();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
		BugReportActivity a = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
		assertTrue(text(a.getWindow().getDecorView(), R.id.text_bug).contains("IllegalStateException: 秤数据损坏"));
		// Earlier tests may already have sent reports, so the wait compares against the count
		// taken before the click instead of expecting exactly one.
		int before = SERVER.errorReports().size();
		a.findViewById(R.id.btn_submit).performClick();
		until(() -> SERVER.errorReports().size() > before);
		List<Map<String, String>> sent = SERVER.errorReports();
		assertTrue(sent.get(sent.size() - 1).get("error").contains("秤数据损坏"));
		until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()) && a.isFinishing());

		BugReportActivity b = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
		b.findViewById(R.id.btn_cancle).performClick();
		assertTrue(b.isFinishing());
	}

	/** Local people and weight tables; the dialog lists stored people and hands the picked one on. */
	@Test
	public void localPeopleAndDialog() throws Exception {
		reset(PeopleDataSupport.class);
		reset(WeightDataSupport.class);
		Activity host = host();
		PeopleDataSupport people = PeopleDataSupport.getInstance(host);
		// Nothing is stored right after the reset, so show() only toasts.
		SelectPeopleDialog empty = new SelectPeopleDialog(host, null);
		empty.show();
		assertEquals("请添加人员", ShadowToast.getTextOfLatestToast());
		empty.dismiss();

		// The 7-pixel width of this PNG is what the row's photo check expects later; none.png for
		// 张三 is never written.
		File photo = new File(Environment.getExternalStorageDirectory(), "bleweight/photo/li.png");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", photo);
		people.insertData(new String[] { "张三", "none.png", "男", "1990-01-01", "175" });
		people.insertData(new String[] { "李四", "li.png", "女", "1992-02-02", "160" });
		people.updateData(new String[] { "李四", "li.png", "女", "1992-02-02", "162" });
		assertArrayEquals(new String[] { "李四", "li.png", "女", "1992-02-02", "162" }, people.queryData("李四"));
		assertNull(people.queryData("王五"));

		// A one-element array lets the lambda store the picked row, since a lambda may only
		// capture effectively final locals.
		String[][] picked = new String[1][];
		SelectPeopleDialog dialog = new SelectPeopleDialog(host, p -> picked[0] = p);
		dialog.show();
		ListView list = dialog.findViewById(R.id.people_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("李四", text(row, R.id.people_name));
		ImageView image = row.findViewById(R.id.people_photo);
		assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		list.getAdapter().getView(0, row, list); // the row recycled for 张三, who has no photo
		// The recycled ImageView must now hold a 96-pixel-wide bitmap; if the old drawable had
		// been left in place, the width would still be 7.
		assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		shadowOf(list).performItemClick(1);
		// Index 4 is the height, so 162 shows that the picked row carries the updated value, not
		// the inserted 160.
		assertEquals("162", picked[0][4]);
		assertTrue(!dialog.isShowing());
		people.deleteAllData();
		assertEquals(0, people.queryAllData().size());

		WeightDataSupport weights = WeightDataSupport.getInstance(host);
		weights.insertData(new String[] { "08:00", "2024-05-01", "李四", "162", "55.0" });
		weights.insertData(new String[] { "09:00", "2024-05-02", "李四", "162", "54.5" });
		weights.insertData(new String[] { "10:00", "2024-05-02", "张三", "175", "70.0" });
		weights.updateData(new String[] { "09:00", "2024-05-02", "李四", "162", "54.0" });
		assertEquals("54.0", weights.queryData("09:00")[4]);
		assertNull(weights.queryData("11:00"));
		// 李四 has the 08:00 and 09:00 rows, and the second date matches the 09:00 and 10:00 rows,
		// giving 2 each; all rows give 3.
		assertEquals(2, weights.queryDataByName("李四").size());
		assertEquals(2, weights.queryDataByDate("2024-05-02").size());
		assertEquals(3, weights.queryAllData().size());
		weights.deleteAllData();
		assertEquals(0, weights.queryAllData().size());

		// an app update that raises the version rebuilds both tables
		people.insertData(new String[] { "张三", "none.png", "男", "1990-01-01", "175" });
		weights.insertData(new String[] { "08:00", "2024-05-01", "张三", "175", "70.0" });
		people.onUpgrade(people.getWritableDatabase(), 1, 2);
		weights.onUpgrade(weights.getWritableDatabase(), 1, 2);
		assertEquals(0, people.queryAllData().size() + weights.queryAllData().size());
	}

	/** UnbindBleDialog's ok calls back and closes, cancel only closes; side menu rows show flag and name. */
	@Test
	public void unbindDialogAndSideMenu() {
		Activity host = host();
		int[] unbound = new int[1];
		Dialog ok = new UnbindBleDialog(host, () -> unbound[0]++);
		ok.show();
		ok.findViewById(R.id.btn_cancle).performClick();
		assertTrue(!ok.isShowing() && unbound[0] == 0);
		ok.show();
		ok.findViewById(R.id.btn_ok).performClick();
		assertTrue(!ok.isShowing() && unbound[0] == 1);

		ArrayList<HashMap<String, String>> items = new ArrayList<>();
		HashMap<String, String> item = new HashMap<>();
		item.put("flag", "\ue601");
		item.put("name", "我的设备");
		items.add(item);
		View row = new SideMenuListAdapter(host, items).getView(0, null, new ListView(host));
		assertEquals("\ue601", text(row, R.id.item_icon));
		assertEquals("我的设备", text(row, R.id.item_name));
	}
}
