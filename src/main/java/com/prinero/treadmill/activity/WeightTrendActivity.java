/*
 * Shows a person's weight and BMI history as two animated line charts, plus body-composition
 * figures fetched from the server. onCreate binds the views, builds empty chart models with fixed
 * starting viewports and requests the day range; the radio group requests the week or month range.
 * queryWeightDetail sends the request, and its success handler parses the JSON, converts weights
 * to pounds when the stored unit contains lb, fills the chart models through weightLineData and
 * bmiLineData, and then sets the text views. The chart models weightData and bmiData are built
 * once and refilled by every later response, so both init methods must run before any query.
 */
package com.prinero.treadmill.activity;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.bean.WeightData;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.util.DataUtil;
import com.prinero.treadmill.util.LogUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeightTrendActivity extends Activity implements View.OnClickListener{

	protected static final String TAG = "WeightTrendActivity";
	/**
	 * Text views filled from the detailWeight fields of the response; each of the four *_state
	 * views also gets a background chosen by setBackground.
	 */
	private TextView text_compare_last,text_change_weight,text_change_unit,text_to_target,text_bmi,text_zhifang_num,text_zhifang_state;
	private TextView text_tizhilv_num, text_tizhilv_state, text_weight_unit;
	private TextView text_yaotun_num,text_yaotun_state,text_daixie_num,text_daixie_state;
	private SeekBar  bmi_progress_bar;
	private LineChartView chart_weight, chart_bmi;
	/**
	 * Chart models created once by the init methods; each response clears and refills their first
	 * line and bottom axis instead of building new models.
	 */
	private LineChartData weightData, bmiData;
	private RadioGroup chartRadioGroup;
	// 正在进行的请求, 离开页面时取消
	private RequestHandle mRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weight_trend_activity);
		initAliIcon();
		text_compare_last = (TextView) findViewById(R.id.text_compare_last);
		text_change_weight = (TextView) findViewById(R.id.text_change_weight);
		text_change_unit = (TextView) findViewById(R.id.text_change_unit);
		text_to_target = (TextView) findViewById(R.id.text_to_target);
		text_bmi = (TextView) findViewById(R.id.text_bmi);
		bmi_progress_bar = (SeekBar)  findViewById(R.id.bmi_progress_bar);
		text_zhifang_num = (TextView) findViewById(R.id.text_zhifang_num);
		text_zhifang_state = (TextView) findViewById(R.id.text_zhifang_state);
		text_tizhilv_num = (TextView) findViewById(R.id.text_tizhilv_num);
		text_tizhilv_state = (TextView) findViewById(R.id.text_tizhilv_state);
		text_yaotun_num = (TextView) findViewById(R.id.text_yaotun_num);
		text_yaotun_state = (TextView) findViewById(R.id.text_yaotun_state);
		text_daixie_num = (TextView) findViewById(R.id.text_daixie_num);
		text_daixie_state = (TextView) findViewById(R.id.text_daixie_state);
		text_weight_unit = (TextView) findViewById(R.id.text_weight_unit);
		
		chartRadioGroup = (RadioGroup) findViewById(R.id.chart_radiogroup);
		// The day button is checked before the listener is attached, so this check sends no query;
		// the explicit day query at the end of onCreate covers the first load.
		chartRadioGroup.check(R.id.chart_day_rb);
		chartRadioGroup.setOnCheckedChangeListener(dateChangeListener);
		
		// The unit comes from preferences and defaults to kg; any value containing lb switches on
		// the pound conversions in the response handler.
		String unit = PreferenceUtil.getString(WeightTrendActivity.this, "key_unit", "kg");
		text_change_unit.setText(unit);
		text_weight_unit.setText("（单位："+ unit + "）");

		chart_weight = (LineChartView) findViewById(R.id.chart_weight);
		chart_bmi = (LineChartView) findViewById(R.id.chart_bmi);

		// Both models must exist before the query, because the refill methods read their first
		// line and bottom axis.
		initialWeightLineData();
		initialBmiLineData();
		queryWeightDetail("day");

	}
	@Override
	protected void onDestroy() {
		// mRequest stays null when no query was sent, for example when the token extra was
		// missing.
		if (mRequest != null) {
			mRequest.cancel(true);
		}
		super.onDestroy();
	}
	
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);		
	}
	
	
	/**
	 * Builds the weight chart with one cubic white line and empty point and label lists;
	 * weightLineData later clears and refills these same list objects through the line and axis
	 * getters.
	 */
	private void initialWeightLineData() {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();

		Line line = new Line(values);
		line.setColor(getResources().getColor(R.color.white));
		line.setCubic(true);
		line.setStrokeWidth(2);
		line.setPointRadius(3);
		
		line.setHasLabels(true);

		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		weightData = new LineChartData(lines);
		Axis axisXBottom = new Axis(axisValues).setHasLines(true)
				.setTextColor(getResources().getColor(R.color.white));
		
		axisXBottom.setLineColor(getResources().getColor(R.color.white));
		weightData.setAxisXBottom(axisXBottom);

		Axis axisYLeft = new Axis().setHasLines(true).setMaxLabelChars(4)
				.setTextColor(getResources().getColor(R.color.white));
		axisYLeft.setLineColor(getResources().getColor(R.color.white));
		weightData.setAxisYLeft(axisYLeft);
		
        weightData.setValueLabelsTextColor(getResources().getColor(R.color.white));
        weightData.setValueLabelBackgroundEnabled(false);
        weightData.setValueLabelTextSize(10);
		
		chart_weight.setLineChartData(weightData);
		
        // With automatic viewport calculation off, the chart shows only the ranges set by hand
        // here and in weightLineData.
        chart_weight.setViewportCalculationEnabled(false);

        // Viewport arguments are left, top, right, bottom; the current viewport shows 9 of the 14
        // x slots, and horizontal zoom lets the user pan across the rest.
        Viewport v = new Viewport(0.0f, 71.000f, 14.0f,69);
        Viewport curV = new Viewport(0.0f, 71.000f, 9.0f,69);
        chart_weight.setMaximumViewport(v);
        chart_weight.setCurrentViewport(curV);
        chart_weight.setZoomType(ZoomType.HORIZONTAL);

	}
	/**
	 * Same setup as the weight chart, but for BMI, with a starting y range from 0 to 110.
	 */
	private void initialBmiLineData() {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();

		Line line = new Line(values);
		line.setColor(Color.WHITE);
		line.setCubic(true);
		line.setStrokeWidth(2);
		line.setPointRadius(3);
		
		line.setHasLabels(true);

		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		bmiData = new LineChartData(lines);
		Axis axisXBottom = new Axis(axisValues).setHasLines(true)
				.setTextColor(getResources().getColor(R.color.white));
		axisXBottom.setLineColor(getResources().getColor(R.color.white));
		bmiData.setAxisXBottom(axisXBottom);

		Axis axisYLeft = new Axis().setHasLines(true).setMaxLabelChars(4)
				.setTextColor(getResources().getColor(R.color.white));
		axisYLeft.setLineColor(getResources().getColor(R.color.white));
		bmiData.setAxisYLeft(axisYLeft);
		
		
        bmiData.setValueLabelsTextColor(getResources().getColor(R.color.white));
        bmiData.setValueLabelBackgroundColor(getResources().getColor(R.color.transparent));
        bmiData.setValueLabelBackgroundEnabled(false);
        bmiData.setValueLabelTextSize(10);
		
		chart_bmi.setLineChartData(bmiData);
        chart_bmi.setViewportCalculationEnabled(false);
        
        Paint paint=new Paint();  
        paint.setAntiAlias(true);  
        paint.setColor(Color.RED);  
        paint.setStyle(Paint.Style.FILL);  
        
        Canvas canvas = new Canvas();
        canvas.drawRect(60,90, 160, 1400, paint);
        chart_bmi.draw(canvas);
        
        Viewport v = new Viewport(0.0f, 110.000f, 14.0f,0);
        Viewport curV = new Viewport(0.0f, 110.000f, 9.0f,0);
        chart_bmi.setMaximumViewport(v);
        chart_bmi.setCurrentViewport(curV);
        chart_bmi.setZoomType(ZoomType.HORIZONTAL);

	}
	

	/**
	 * Replaces the weight chart's points with one per record, using the list index as x and the
	 * record's label as the axis text at that x.
	 */
	private void weightLineData(ArrayList<WeightData> weightList) { 
		float maxValue = getMaxValue(weightList);
		float minValue = getMinValue(weightList);
		
        final int BUILD_IN_ANIMATION_DURATION = 300;
        int dataSeriesIndex = 0;
        
        // Any running animation is stopped before its point list is cleared and refilled.
        chart_weight.cancelDataAnimation();

        Line lineInit = weightData.getLines().get(dataSeriesIndex);
        Axis axisxInit = weightData.getAxisXBottom();
        List<AxisValue> axisLabels = axisxInit.getValues();
        List<PointValue> valuesInit = lineInit.getValues();
        axisLabels.clear();
        valuesInit.clear();
        for (int i = 0; i < weightList.size(); ++i) {
        	WeightData record = weightList.get(i);
            // Each point starts at y 0 with its target set to the value, so the animation started
            // at the end raises the points from 0 to their values over 300 ms.
            PointValue pointValue = new PointValue(i, 0);
            pointValue.setTarget(i, record.getValue());
            valuesInit.add(pointValue);
            axisLabels .add(new AxisValue(i).setLabel(record.getLable()));
        }
        // Points and labels are added in the same loop, so label i always sits under point i.
        lineInit.setValues(valuesInit);

        axisxInit.setValues(axisLabels);
        weightData.setAxisXBottom(axisxInit);
        
        Viewport maxViewport = chart_weight.getMaximumViewport();
        Viewport curViewport = chart_weight.getCurrentViewport();
        // The vertical range pads the data by 2 on each side, and the horizontal range is two
        // slots wider than the point count. With weights 60 to 65 over 5 points, the range is x 0
        // to 7 and y 58 (bottom) to 67 (top). An empty list keeps the previous range.
        if (!weightList.isEmpty()) {
            maxViewport.set(0.0f, 2 + maxValue, weightList.size() + 2, minValue - 2);
            // The visible width is fixed at 9 slots whatever the point count; the user scrolls
            // horizontally to reach the rest.
            curViewport.set(0.0f, 2 + maxValue, 9.0f, minValue - 2);
        }
        
        chart_weight.setLineChartData(weightData);
        chart_weight.startDataAnimation(BUILD_IN_ANIMATION_DURATION);
    }
	
	/**
	 * Same refill as weightLineData, for the BMI chart, using the same padding: BMI 20 to 24 over
	 * 12 points gives x 0 to 14 and y 18 to 26.
	 */
	private void bmiLineData(ArrayList<WeightData> weightList) { 
		float maxValue = getMaxValue(weightList);
		float minValue = getMinValue(weightList);
        final int BUILD_IN_ANIMATION_DURATION = 300;
        int dataSeriesIndex = 0;
        
        chart_bmi.cancelDataAnimation();

        Line lineInit = bmiData.getLines().get(dataSeriesIndex);
        Axis axisxInit = bmiData.getAxisXBottom();
        List<AxisValue> axisLabels = axisxInit.getValues();
        List<PointValue> valuesInit = lineInit.getValues();
        axisLabels.clear();
        valuesInit.clear();
        for (int i = 0; i < weightList.size(); ++i) {
        	WeightData record = weightList.get(i);
            PointValue pointValue = new PointValue(i, 0);
            pointValue.setTarget(i, record.getValue());
            valuesInit.add(pointValue);
            axisLabels .add(new AxisValue(i).setLabel(record.getLable()));
        }
        lineInit.setValues(valuesInit);

        axisxInit.setValues(axisLabels);
        bmiData.setAxisXBottom(axisxInit);
        
        Viewport maxViewport = chart_bmi.getMaximumViewport();
        Viewport curViewport = chart_bmi.getCurrentViewport();
        if (!weightList.isEmpty()) {
            maxViewport.set(0.0f, 2 + maxValue, weightList.size() + 2, minValue - 2);
            curViewport.set(0.0f, 2 + maxValue, 9.0f, minValue - 2);
        }
        
        chart_bmi.setLineChartData(bmiData);
        chart_bmi.startDataAnimation(BUILD_IN_ANIMATION_DURATION);
    }
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.button_back:
			finish();
			break;
		}
	}
	
	/**
	 * Each radio button triggers a new query for its range; the button with id chart_year_rb
	 * requests type month.
	 */
	RadioGroup.OnCheckedChangeListener dateChangeListener = new RadioGroup.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId) {
			case R.id.chart_day_rb:
				queryWeightDetail("day");
				break;
			case R.id.chart_week_rb:
				queryWeightDetail("week");
				break;
			case R.id.chart_year_rb:
				queryWeightDetail("month");
				break;

			}
			
		}
		
	};

	private void queryWeightDetail(String type) {
		// The person to query arrives as the token string extra; without it a toast asks the user
		// to choose a person and nothing is sent.
		String msgToken = getIntent().getStringExtra("token");
		if (TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, "请选择人员", Toast.LENGTH_SHORT).show();
			return;
			
		}

		RequestParams params = new RequestParams();
		// Request parameters are the application id, the method name, the person's token, page 1
		// and the range type.
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "detailWeight");
		params.put("msgToken", msgToken);
		params.put("page", 1);
		params.put("type", type);
		// Both handlers below run with the activity captured and update its views directly, so
		// the request is cancelled when the screen is destroyed.
		mRequest = HttpUtil.get(Urls.address, params,
				new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(final URI requestURI) {
				LogUtil.i(TAG, "queryWeightDetail/setRequestURI", requestURI.toString());
			}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						LogUtil.i(TAG, "queryWeightDetail/onSuccess", response.toString());
						// A response without a result object is treated as an error, and its error
						// text is shown in a toast instead.
						JSONObject result = response.optJSONObject("result");
						String error = response.optString("error");
						// The result object is read only when present; a missing detailWeight,
						// appListWeightResult or list reads as empty.
						if (result != null) {
							// The unit is read again from preferences when the response arrives,
							// not reused from onCreate.
							String unit = PreferenceUtil.getString(WeightTrendActivity.this, "key_unit", "kg");

							JSONObject detailWeight = result.optJSONObject("detailWeight");
							if (detailWeight == null) {
								detailWeight = new JSONObject();
							}
							String lostWeightComment = detailWeight.optString("lostWeightComment");
							String lostWeight = detailWeight.optString("lostWeight");
							String differetWeightComment = detailWeight.optString("differetWeightComment");
							String curbMI = detailWeight.optString("bMI");
							
							String bMIComment = detailWeight.optString("bMIComment");
							String fat = detailWeight.optString("fat");
							String fatComment = detailWeight.optString("fatComment");
							String fatColor = detailWeight.optString("fatColor");
							String fatRate = detailWeight.optString("fatRate");
							String fatRateComment = detailWeight.optString("fatRateComment");
							String fatRateColor = detailWeight.optString("fatRateColor");
							String wHR = detailWeight.optString("wHR");
							String wHRComment = detailWeight.optString("wHRComment");
							String wHRColor = detailWeight.optString("wHRColor");
							String metabolism = detailWeight.optString("metabolism");
							String metabolismComment = detailWeight.optString("metabolismComment");
							String metabolismColor = detailWeight.optString("metabolismColor");
							
							JSONObject appListWeightResult = result.optJSONObject("appListWeightResult");
							if (appListWeightResult == null) {
								appListWeightResult = new JSONObject();
							}
							String type = appListWeightResult.optString("type");
							String standardMaxBmi = appListWeightResult.optString("standardMaxBmi");
							String standardMinBmi = appListWeightResult.optString("standardMinBmi");
							String standardMaxWeight = appListWeightResult.optString("standardMaxWeight");
							String standardMinWeight = appListWeightResult.optString("standardMinWeight");
							String targetWeight = appListWeightResult.optString("targetWeight");
							String targetBMI = appListWeightResult.optString("targetBMI");
							
							
							// Weight records become chart points in response order; each weight
							// text is parsed as a float and converted to pounds when the unit
							// contains lb.
							JSONArray listRecordWeight = appListWeightResult.optJSONArray("listRecordWeight");
							if (listRecordWeight == null) {
								listRecordWeight = new JSONArray();
							}
							ArrayList<WeightData> weightList = new ArrayList<WeightData>();
							for(int i=0; i<listRecordWeight.length();i++) {
								JSONObject weightJSONObject = listRecordWeight.optJSONObject(i);
								String date = weightJSONObject.optString("date");
								String weight = weightJSONObject.optString("weight");

								LogUtil.i(TAG, "queryWeightDetail/listRecordWeight", "weight=" + weight);

								WeightData data = new WeightData();
							
								float value =  Float.parseFloat(weight);
								// 单位转换
								if (unit.contains("lb")) {
									value = DataUtil.getPound(value);
								}
								data.setValue(value);
								data.setLable(date);
								weightList.add(data);
							}
							
							weightLineData(weightList);	
							
							// BMI records follow the same path without unit conversion, since BMI
							// has no weight unit.
							JSONArray listBMI = appListWeightResult.optJSONArray("listBMI");
							if (listBMI == null) {
								listBMI = new JSONArray();
							}
							ArrayList<WeightData> bmiList = new ArrayList<WeightData>();
							for(int i=0; i<listBMI.length();i++) {
								JSONObject bmiJSONObject = listBMI.optJSONObject(i);
								String date = bmiJSONObject.optString("date");
								String bMI = bmiJSONObject.optString("bMI");
								
								WeightData data = new WeightData();
							
								float value =  Float.parseFloat(bMI);
								data.setValue(value);
								data.setLable(date);
								bmiList.add(data);
							}
							
							bmiLineData(bmiList);	
							
							text_compare_last.setText(lostWeightComment);
							// 单位转换
							String weight = lostWeight;
							String showFat=fat;
							// The lost weight and fat amount are converted together, so both
							// labels always show the same unit as text_change_unit; empty or
							// non-numeric text is shown as it is.
							if (unit.contains("lb")) {
								if (!TextUtils.isEmpty(lostWeight) && DataUtil.isNum(lostWeight)) {
									float wKg = Float.parseFloat(lostWeight);
									weight = String.valueOf(DataUtil.getPound(wKg));
								}
								if (!TextUtils.isEmpty(fat) && DataUtil.isNum(fat)) {
									float fatKg = Float.parseFloat(fat);
									showFat = String.valueOf(DataUtil.getPound(fatKg));
								}
							}
							text_change_weight.setText(weight);
							// 单位转换
							if(differetWeightComment.contains("达到")) {
								text_to_target.setText(differetWeightComment);
							} else {
								if(!TextUtils.isEmpty(differetWeightComment) && differetWeightComment.contains(":") && unit.contains("lb")) {
									int start = differetWeightComment.indexOf(":");
									String diferentWeight = differetWeightComment.substring(start+1);
									float diferentKg = Float.parseFloat(diferentWeight);
									String showDiferent = String.valueOf(DataUtil.getPound(diferentKg));
									text_to_target.setText(differetWeightComment.subSequence(0, start + 1) + showDiferent + "lb");
								} else {
									text_to_target.setText(differetWeightComment + "kg");
								}
								
							}
							text_bmi.setText("BMI      " + curbMI);
							
							// BMI is mapped onto the bar with 40 as the top of the scale, so 22
							// gives (22 / 40) * 100 = 55. The cast truncates, and a value over 40
							// gives a progress above 100. No BMI gives 0.
							int progress = TextUtils.isEmpty(curbMI) || !DataUtil.isNum(curbMI) ? 0
									: (int) ((Float.parseFloat(curbMI) / 40) * 100);
							bmi_progress_bar.setProgress(progress);
							// Fat uses the converted value and the stored unit; the other three
							// figures use fixed suffixes and are not converted.
							text_zhifang_num.setText("脂肪：" + showFat + unit);
							text_tizhilv_num.setText("体脂率：" + fatRate+"%");
							text_yaotun_num.setText("腰臀比：" + wHR);
							text_daixie_num.setText("基础代谢："  + metabolism+"kCal");
							text_zhifang_state.setText(fatComment);
							text_tizhilv_state.setText(fatRateComment);
							text_yaotun_state.setText(wHRComment);
							text_daixie_state.setText(metabolismComment);
							
							// Each state badge's background follows the color word the server sent
							// for that figure.
							setBackground(text_zhifang_state,fatColor);
							setBackground(text_tizhilv_state,fatRateColor);
							setBackground(text_yaotun_state,wHRColor);
							setBackground(text_daixie_state,metabolismColor);
							
						} else {
							Toast.makeText(WeightTrendActivity.this, error, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Failures that reach this overload only show a toast; the charts and
						// labels keep what they showed before.
						Toast.makeText(WeightTrendActivity.this, "获取数据失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
					}
				});
	}
	/**
	 * Picks the state background from a color word: 红 gives st_height, 绿 gives st_normal, and
	 * anything else, including an empty string, gives st_low. Red is checked first, so text
	 * containing both words gets st_height.
	 */
	private void setBackground(View view, String color) {
		if(color.contains("红")) {
			view.setBackgroundResource(R.drawable.st_height);
		} else if(color.contains("绿")) {
			view.setBackgroundResource(R.drawable.st_normal);
		} else {
			view.setBackgroundResource(R.drawable.st_low);
		}
	}
	
	/**
	 * Largest value in the list, found by a single linear scan.
	 */
	private float getMaxValue(ArrayList<WeightData> weightList) {
		// Starts at -100, so with an empty list -100 is returned; the charts then keep their
		// viewport.
		float result = -100;
		for (int i = 0; i < weightList.size(); ++i) {
			float temp = weightList.get(i).getValue();
			if (result < temp) {
				result = temp;
			}
		}
		return result;
	}
	
	/**
	 * Mirror of getMaxValue that starts at 10000, so an empty list returns 10000; the callers skip
	 * the viewport update for empty lists, so that value is never applied.
	 */
	private float getMinValue(ArrayList<WeightData> weightList) {
		float result = 10000;
		for (int i = 0; i < weightList.size(); ++i) {
			float temp = weightList.get(i).getValue();
			if (result > temp) {
				result = temp;
			}
		}
		return result;
	}
}
