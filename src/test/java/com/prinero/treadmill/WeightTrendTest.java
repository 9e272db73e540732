/*
 * Exercises WeightTrendActivity against server data. member registers a member with profile fields
 * and recorded weights and returns its token; open starts the screen with that token; text, last
 * and badge read what the screen shows. Data loads asynchronously, so each test waits on the BMI
 * text with until before checking, and last also advances the main looper so chart animations
 * finish. The tests cover the day, week and month charts, the comparison and target texts, body
 * figures with their badges, pounds, and the cases of no member, no weights and a reached target.
 */
package com.prinero.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinero.treadmill.activity.WeightTrendActivity;
import com.prinero.treadmill.db.PreferenceUtil;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class WeightTrendTest extends AppHarness {
	private Activity screen;

	/** A member of a new account with the given profile and recorded weights; returns its token. */
	static String member(String[] weights, String... info) {
		// The register call carries a new account's token; info appends the member's own key-value
		// pairs.
		List<String> kv = new ArrayList<>(List.of("method", "register", "msgToken", newAccount(newMobile(), "pw")));
		kv.addAll(Arrays.asList(info));
		// The member's own token comes back in result.msgToken. Weights are recorded against that
		// token, one call each, in order.
		String token = call(kv.toArray(new String[0])).optJSONObject("result").optString("msgToken");
		for (String w : weights) {
			call("method", "recordWeight", "msgToken", token, "weight", w);
		}
		return token;
	}

	private void open(String token) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeightTrendActivity.class);
		// A null token starts the screen with no token extra at all, which must make it ask for a
		// member.
		screen = Robolectric.buildActivity(WeightTrendActivity.class, token == null ? intent : intent.putExtra("token", token))
				.setup().get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Label and value of the chart's last point, once its build-in animation has run. */
	private String last(int chart) {
		// Advancing one second lets the chart's animation finish so the point values are final.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		LineChartData data = ((LineChartView) screen.findViewById(chart)).getLineChartData();
		List<PointValue> values = data.getLines().get(0).getValues();
		// The label and the point are taken at the same index, that of the last x-axis value.
		int n = data.getAxisXBottom().getValues().size();
		return new String(data.getAxisXBottom().getValues().get(n - 1).getLabelAsChars()) + "=" + values.get(n - 1).getY();
	}

	private int badge(int id) {
		// Drawables loaded from the same resource share a ConstantState, and the check relies on
		// this: an identity match tells which of the three badges is the background. 0 means none
		// matched.
		android.graphics.drawable.Drawable.ConstantState bg = screen.findViewById(id).getBackground().getConstantState();
		for (int res : new int[] { R.drawable.st_low, R.drawable.st_normal, R.drawable.st_height }) {
			if (screen.getDrawable(res).getConstantState() == bg) {
				return res;
			}
		}
		return 0;
	}

	@Test
	public void trendShowsChartsFiguresAndBadgesPerDayWeekMonth() {
		open(member(new String[] { "72", "70" }, "nickName", "张三", "gender", "男", "age", "30", "height", "170",
				"weight", "70", "targetWeight", "65", "waistline", "80", "hipline", "100"));
		// Figures are filled in after loading, and a decimal point in the BMI text marks that.
		until(() -> text(R.id.text_bmi).contains("."));
		LocalDate today = LocalDate.now();
		// Both weights were recorded today, so the day point is their mean, 71.0.
		assertEquals(today.format(DateTimeFormatter.ofPattern("MM-dd")) + "=71.0", last(R.id.chart_weight));
		assertEquals(today.format(DateTimeFormatter.ofPattern("MM-dd")) + "=24.6", last(R.id.chart_bmi));
		assertEquals("（单位：kg）", text(R.id.text_weight_unit));
		// The change compares the last two recordings, 72 then 70; the target distance is 70 minus
		// 65.
		assertEquals("比上次减少 2.0 kg", text(R.id.text_compare_last) + " " + text(R.id.text_change_weight) + " "
				+ text(R.id.text_change_unit));
		assertEquals("距目标体重还差:5.0kg", text(R.id.text_to_target));
		// 24.2 comes from the latest weight, 70 kg, at 170 cm: 70 / 2.89 is 24.22.
		assertEquals("BMI      24.2", text(R.id.text_bmi));
		assertEquals(60, ((SeekBar) screen.findViewById(R.id.bmi_progress_bar)).getProgress());
		assertEquals("脂肪：13.8kg 标准|体脂率：19.8% 标准|腰臀比：0.80 标准|基础代谢：1618kCal 偏高",
				text(R.id.text_zhifang_num) + " " + text(R.id.text_zhifang_state) + "|" + text(R.id.text_tizhilv_num) + " "
						+ text(R.id.text_tizhilv_state) + "|" + text(R.id.text_yaotun_num) + " " + text(R.id.text_yaotun_state)
						+ "|" + text(R.id.text_daixie_num) + " " + text(R.id.text_daixie_state));
		assertEquals(R.drawable.st_normal, badge(R.id.text_zhifang_state));
		assertEquals(R.drawable.st_normal, badge(R.id.text_yaotun_state));
		assertEquals(R.drawable.st_height, badge(R.id.text_daixie_state));

		screen.findViewById(R.id.chart_week_rb).performClick();
		// The week chart labels a point with its week's Monday; the month chart labels it with
		// year and month.
		String week = today.with(DayOfWeek.MONDAY).format(DateTimeFormatter.ofPattern("MM-dd")) + "=71.0";
		until(() -> last(R.id.chart_weight).equals(week));
		screen.findViewById(R.id.chart_year_rb).performClick();
		String month = today.format(DateTimeFormatter.ofPattern("yyyy-MM")) + "=24.6";
		until(() -> last(R.id.chart_bmi).equals(month));
	}

	/** In pounds: chart points, change, fat and the distance to the target are converted; low badges. */
	@Test
	public void poundsAndLowBadges() {
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_unit", "lb");
		// 55 kg shows as 121.2 lb. The target is 10 kg away, shown as 22.0 lb.
		open(member(new String[] { "55" }, "gender", "男", "age", "30", "height", "180", "targetWeight", "65"));
		until(() -> text(R.id.text_bmi).contains("."));
		assertEquals("（单位：lb）", text(R.id.text_weight_unit));
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd")) + "=121.2", last(R.id.chart_weight));
		// With a single recording there is nothing to compare, so the change reads as a first
		// weighing with 0.0.
		assertEquals("首次称重 0.0 lb", text(R.id.text_compare_last) + " " + text(R.id.text_change_weight) + " "
				+ text(R.id.text_change_unit));
		assertEquals("距目标体重还差:22.0lb", text(R.id.text_to_target));
		assertEquals("脂肪：13.4lb", text(R.id.text_zhifang_num));
		// No waistline or hipline was given, so the ratio is left blank and gets a low badge.
		assertEquals("腰臀比： 未填写腰围臀围", text(R.id.text_yaotun_num) + " " + text(R.id.text_yaotun_state));
		assertEquals("偏低", text(R.id.text_daixie_state));
		assertEquals(R.drawable.st_low, badge(R.id.text_daixie_state));
		assertEquals(R.drawable.st_low, badge(R.id.text_yaotun_state));
	}

	/** No member chosen; a member never weighed, in pounds: no detail, empty charts; a member already at the target. */
	@Test
	public void noMemberNoWeightsAndTargetReached() {
		open(null);
		assertEquals("请选择人员", ShadowToast.getTextOfLatestToast());
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_unit", "lb");
		open(member(new String[0], "age", "30", "height", "170"));
		// With no weights, the BMI text only receives its label, so waiting for that prefix is
		// enough.
		until(() -> text(R.id.text_bmi).startsWith("BMI"));
		assertEquals("BMI      |脂肪：lb|0", text(R.id.text_bmi) + "|" + text(R.id.text_zhifang_num) + "|"
				+ ((SeekBar) screen.findViewById(R.id.bmi_progress_bar)).getProgress());
		LineChartView chart = screen.findViewById(R.id.chart_weight);
		assertEquals(0, chart.getLineChartData().getLines().get(0).getValues().size());
		// Even with no points, the viewport keeps a positive height.
		assertTrue(chart.getMaximumViewport().top > chart.getMaximumViewport().bottom);
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_unit", "kg");
		// The profile weight of 70 is above the target, but the recorded 64 is below it. The
		// screen reports the target reached, so it goes by the recorded weight.
		open(member(new String[] { "64" }, "age", "30", "height", "170", "weight", "70", "targetWeight", "65"));
		until(() -> text(R.id.text_bmi).contains("."));
		assertEquals("已达到目标体重", text(R.id.text_to_target));
	}
}
