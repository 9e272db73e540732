/*
 * Lets the user fill in a member profile (photo, name, sex, age, height, weight, waist, hip and
 * target weight) and sends it to the server, either as a new member or as an edit, with deletion
 * offered in edit mode for non-admins. onCreate reads the intent extras and the saved unit,
 * connects every row to onClick and fills the rows from the passed MemberInfo. Each row opens a
 * dialog or picker whose callback writes straight into that row's TextView, and those TextViews
 * are what the submit methods read. A chosen photo is saved to a file held as the photo view's
 * tag; OK uploads it first and passes the returned URL on.
 */
package com.prinero.treadmill.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prinero.treadmill.HkApplication;
import com.prinero.treadmill.R;
import com.prinero.treadmill.bean.MemberInfo;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.db.PreferenceUtil;
import com.prinero.treadmill.dialog.ComDelectDialog;
import com.prinero.treadmill.dialog.ComSelectDialog;
import com.prinero.treadmill.dialog.InputDialog;
import com.prinero.treadmill.network.HttpUtil;
import com.prinero.treadmill.network.Urls;
import com.prinero.treadmill.util.AliIconUtil;
import com.prinero.treadmill.util.DataUtil;
import com.prinero.treadmill.util.LogUtil;
import com.prinero.treadmill.util.PhotoUtil;
import com.prinero.treadmill.view.DatePicker.SlideDateTimeListener;
import com.prinero.treadmill.view.DatePicker.SlideDateTimePicker;
import com.prinero.treadmill.view.RoundImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 创建成员 Activity
 */
public class AddMemberActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Used as the first argument of every LogUtil.i call in the network callbacks.
	 */
	private static final String TAG = "AddMemberActivity";
	
	// 头部
	private TextView btn_ok;
	/**
	 * Looked up and shown only in edit mode for non-admins; in every other mode it stays null and
	 * hidden, so its onClick case is never reached.
	 */
	private TextView delect_member_btn;
	
	// 用户照片
	private RoundImageView user_photo;
	// 用户名称
	private TextView text_user_name;
	// 用户性别
	private TextView text_user_sex;
	// 用户年龄
	private TextView text_user_age;
	// 用户身高
	private TextView text_user_height;
	// 用户体重
	private TextView text_user_weight;
	// 用户腰围
	private TextView text_user_waistline;
	// 用户臀围
	private TextView text_user_hipline;
	// 用户目标
	private TextView text_user_target;
	
	// 编辑抽屉控件
	private SlidingDrawer drawle;
	// 全屏透明布局
	private LinearLayout fullScreenLayout;
	// 手机拍照布局
	private RelativeLayout photoTakenbyPhoneLayout;
	// 相册拍照布局
	private RelativeLayout photoTakenbyAlbumLayout;

	// 文件存放图片的文件
	private File imageFile;
	// 图片文件流变量
	private ArrayList<Bitmap> imageList;
	
	// 手机拍照存放图片的文件
	private File takePhotoFile;
	
	// 时间格式
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
	// 单位
	private String mUnit;
	/**
	 * Both sizes are set from the last bitmap returned in onActivityResult and are sent as
	 * zoomWidth and zoomHeight by uploadPhoto, which only runs once a photo tag exists.
	 */
	private int photoHeight = 0;
	private int photoWidth = 0;
	
	// 添加成员
	private boolean isAddMember = true;
	// 成员信息
	private MemberInfo memberInfo;

	/**
	 * Order matters here: setContentView precedes every findViewById, and mUnit is read before
	 * initLayoutButton and initMemberInfo use it. initDrawle runs before initMemberInfo, so a
	 * locally saved photo is drawn first and a member avatar, when present, is then displayed over
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Adds this screen to the shared GVariable.activityList; onDestroy removes it again,
		// pairing each add with one remove.
		GVariable.activityList.add(this);
		
		// The unit preference, kg when unset, sets the labels on the weight and target rows. When
		// it contains lb, it also switches on the kilogram-to-pound conversion on display and the
		// conversion back on save.
		mUnit = PreferenceUtil.getString(this, "key_unit", "kg");

		setContentView(R.layout.add_member_activity);
		
		// 判断是添加成员还是个人资料
		isAddMember = getIntent().getBooleanExtra("isAddMember", true);
		// 成员信息
		memberInfo = getIntent().getParcelableExtra("memberInfo");
		TextView title_text = (TextView) findViewById(R.id.title_text);
		// isAddMember defaults to true when the extra is missing, so an intent without extras
		// opens the add form with a null memberInfo and empty rows.
		if(isAddMember) {
			title_text.setText("添加成员");
		} else {
			title_text.setText("个人资料");
			// In edit mode the delete button appears only when isAdmin is false, so an admin
			// profile cannot reach delectMember from this screen.
			boolean isAdmin = getIntent().getBooleanExtra("isAdmin", false);
			if(!isAdmin) {
				// 删除成员按钮
				delect_member_btn = (TextView) findViewById(R.id.delect_member_btn);
				delect_member_btn.setVisibility(View.VISIBLE);
				delect_member_btn.setOnClickListener(this);
			}
		}
		
		initAliIcon();
		
		// 确定按钮
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		// OK submits the form; the R.id.btn_ok case in onClick decides whether an upload comes
		// before the member request.
		btn_ok.setOnClickListener(this);
		// 用户照片
		user_photo = (RoundImageView) findViewById(R.id.user_photo);
		// 用户名称
		text_user_name = (TextView) findViewById(R.id.text_user_name);
		// 用户性别
		text_user_sex = (TextView) findViewById(R.id.text_user_sex);
		// 用户年龄
		text_user_age = (TextView) findViewById(R.id.text_user_age);
		// 用户身高
		text_user_height = (TextView) findViewById(R.id.text_user_height);
		// 用户体重
		text_user_weight = (TextView) findViewById(R.id.text_user_weight);
		// 用户腰围
		text_user_waistline = (TextView) findViewById(R.id.text_user_waistline);
		// 用户臀围
		text_user_hipline = (TextView) findViewById(R.id.text_user_hipline);
		// 用户目标
		text_user_target = (TextView) findViewById(R.id.text_user_target);
		
		// 初始化抽屉控件
		initDrawle();
		
		// initLayoutButton reads mUnit for the unit labels, so mUnit must already be loaded above.
		initLayoutButton();
		
		// 初始化用户信息
		initMemberInfo(memberInfo);
	}
	
	@Override
	protected void onDestroy() {
		GVariable.activityList.remove(this);
		super.onDestroy();
	}
	
	/**
	 * 阿里图库
	 */
	private void initAliIcon() {
		// 返回
		TextView button_back = (TextView) findViewById(R.id.button_back);
		// Within this method only the back button gets a click listener; the arrow views are
		// handed to AliIconUtil.initIcon for display only.
		button_back.setOnClickListener(this);
		
		TextView user_photo_right_arrow = (TextView) findViewById(R.id.user_photo_right_arrow);
		TextView user_name_right_arrow = (TextView) findViewById(R.id.user_name_right_arrow);
		TextView user_sex_right_arrow = (TextView) findViewById(R.id.user_sex_right_arrow);
		TextView user_age_right_arrow = (TextView) findViewById(R.id.user_age_right_arrow);
		TextView user_height_right_arrow = (TextView) findViewById(R.id.user_height_right_arrow);
		TextView user_weight_right_arrow = (TextView) findViewById(R.id.user_weight_right_arrow);
		TextView user_waistline_right_arrow = (TextView) findViewById(R.id.user_waistline_right_arrow);
		TextView user_hipline_right_arrow = (TextView) findViewById(R.id.user_hipline_right_arrow);
		TextView user_target_right_arrow = (TextView) findViewById(R.id.user_target_right_arrow);
		
		AliIconUtil.initIcon(this, button_back);
		AliIconUtil.initIcon(this, user_photo_right_arrow);
		AliIconUtil.initIcon(this, user_name_right_arrow);
		AliIconUtil.initIcon(this, user_sex_right_arrow);
		AliIconUtil.initIcon(this, user_age_right_arrow);
		AliIconUtil.initIcon(this, user_height_right_arrow);
		AliIconUtil.initIcon(this, user_weight_right_arrow);
		AliIconUtil.initIcon(this, user_waistline_right_arrow);
		AliIconUtil.initIcon(this, user_hipline_right_arrow);
		AliIconUtil.initIcon(this, user_target_right_arrow);
	}
	
	/**
	 * 初始化按钮
	 */
	private void initLayoutButton() {
		// 初始化单位
		TextView unit_user_weight = (TextView) findViewById(R.id.unit_user_weight);
		TextView unit_user_target = (TextView) findViewById(R.id.unit_user_target);
		
		// Both unit labels mirror mUnit, the same value initMemberInfo checks to decide on pound
		// conversion.
		unit_user_weight.setText(mUnit);
		unit_user_target.setText(mUnit);
		
		// 用户照片布局
		RelativeLayout layout_user_photo = (RelativeLayout) findViewById(R.id.layout_user_photo);
		// 用户名称布局
		RelativeLayout layout_user_name = (RelativeLayout) findViewById(R.id.layout_user_name);
		// 用户性别布局
		RelativeLayout layout_user_sex = (RelativeLayout) findViewById(R.id.layout_user_sex);
		// 用户年龄布局
		RelativeLayout layout_user_age = (RelativeLayout) findViewById(R.id.layout_user_age);
		// 用户身高布局
		RelativeLayout layout_user_height = (RelativeLayout) findViewById(R.id.layout_user_height);
		// 用户体重布局
		RelativeLayout layout_user_weight = (RelativeLayout) findViewById(R.id.layout_user_weight);
		// 用户腰围布局
		RelativeLayout layout_user_waistline = (RelativeLayout) findViewById(R.id.layout_user_waistline);
		// 用户臀围布局
		RelativeLayout layout_user_hipline = (RelativeLayout) findViewById(R.id.layout_user_hipline);
		// 用户目标布局
		RelativeLayout layout_user_target = (RelativeLayout) findViewById(R.id.layout_user_target);
		
		// Every row shares this activity as its listener, and onClick tells the rows apart by view
		// id.
		layout_user_photo.setOnClickListener(this);
		layout_user_name.setOnClickListener(this);
		layout_user_sex.setOnClickListener(this);
		layout_user_age.setOnClickListener(this);
		layout_user_height.setOnClickListener(this);
		layout_user_weight.setOnClickListener(this);
		layout_user_waistline.setOnClickListener(this);
		layout_user_hipline.setOnClickListener(this);
		layout_user_target.setOnClickListener(this);
	}
	
	/**
	 * 初始化用户信息
	 * @param info 成员信息
	 */
	private void initMemberInfo(MemberInfo info) {
		// A null info leaves each row with its layout default, which is the add-member path when
		// no memberInfo extra is sent.
		if(info != null) {
			// The avatar is loaded only for a non-empty URL; otherwise the photo view keeps
			// whatever initDrawle set.
			if(!TextUtils.isEmpty(info.getAvatar())) {
				ImageLoader.getInstance().displayImage(
						info.getAvatar(), user_photo, 
						HkApplication.options(R.drawable.user_defult_photo));
			}
			
			text_user_name.setText(info.getNick());
			text_user_sex.setText(info.getSex());
			text_user_age.setText(info.getAge());
			text_user_height.setText(info.getHeight());
			
			String weight = info.getWeight();
			String target = info.getTarget();
			// Only when the unit contains "lb": the stored weight and target are parsed as
			// kilograms and shown in pounds; empty or non-numeric text is shown as it is.
			if(mUnit.contains("lb")) {
				weight = toPound(weight);
				target = toPound(target);
			}
			
			text_user_weight.setText(weight);
			text_user_waistline.setText(info.getWaistline());
			text_user_hipline.setText(info.getHipline());
			text_user_target.setText(target);
		}
	}
	
	/** 公斤值换算为显示的磅值 */
	private static String toPound(String kg) {
		// Empty text and text that DataUtil.isNum rejects are returned unchanged, so
		// Float.parseFloat only ever sees text that passed that check. modifyMemberInfo calls this
		// again to compare the shown value with the stored one.
		if(TextUtils.isEmpty(kg) || !DataUtil.isNum(kg)) {
			return kg;
		}
		// The pound value comes from DataUtil.getPound and is turned into text with
		// String.valueOf.
		return String.valueOf(DataUtil.getPound(Float.parseFloat(kg)));
	}
	
	/**
	 * 初始化抽屉控件
	 */
	private void initDrawle() {
		// The image directory is also the parent folder for camera photos and is passed to the
		// album intent. When it is null a toast is shown here and again by each photo action.
		imageFile = PhotoUtil.createImgFile();
		// A null directory does not stop setup; the drawer is still built, and the photo actions
		// repeat this check before they start an intent.
		if (imageFile == null) {
			Toast.makeText(this, "无sd卡", Toast.LENGTH_SHORT).show();
		}
		
		// A bitmap found here becomes the initial photo, but no tag is set, so pressing OK alone
		// will not upload it.
		Bitmap photoBitMap = PhotoUtil.getPhotoBitmap("");
		if (photoBitMap != null) {
			user_photo.setImageBitmap(photoBitMap);
		}
		
		// popSelectWindow shows and hides the drawer and the full-screen layer; tapping the layer
		// closes both, and each of the two photo rows starts its own intent.
		drawle = (SlidingDrawer) findViewById(R.id.upSlidingDrawer);
		fullScreenLayout = (LinearLayout) findViewById(R.id.topPhotoLayout);
		fullScreenLayout.setOnClickListener(this);
		photoTakenbyPhoneLayout = (RelativeLayout) findViewById(R.id.layout_photo_by_phone_taken_container);
		photoTakenbyPhoneLayout.setOnClickListener(this);
		photoTakenbyAlbumLayout = (RelativeLayout) findViewById(R.id.layout_photo_by_album_taken_container);
		photoTakenbyAlbumLayout.setOnClickListener(this);
	}

	/**
	 * One click handler serves the whole screen, matching on view id; ids without a case fall
	 * through to default and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.button_back:
			finish();
			break;
		// 删除成员
		case R.id.delect_member_btn:
			// delectMember runs only after the user confirms in ComDelectDialog, through its
			// delect callback.
			ComDelectDialog delectDialog = new ComDelectDialog(
					this, "删除成员", "确定删除此成员？", new ComDelectDialog.DelectListener() {
						@Override
						public void delect() {
							delectMember();
						}
					});
			delectDialog.show();
			break;
			
		// 用户照片
		case R.id.layout_user_photo:
			popSelectWindow(true);
			break;
		// 用户名
		case R.id.layout_user_name:
			// The entered text goes into the name row as is; whether it is empty is only checked
			// later, by addMember or modifyMemberInfo.
			InputDialog inputDialog = new InputDialog(
					this, "请输入用户名", new InputDialog.OptListener() {

						@Override
						public void input(String text) {
							text_user_name.setText(text);
						}
					});
			inputDialog.show();
			break;
		// 用户性别
		case R.id.layout_user_sex:
			selectSex();
			break;
		// 用户年龄
		case R.id.layout_user_age:
			// 选择年龄
			Calendar calendar = Calendar.getInstance();
			// Only the year is set to 1990; month, day and time stay at the current ones, so the
			// picker opens on today's month and day in 1990.
			calendar.set(Calendar.YEAR, 1990);
			Date initDate = new Date(calendar.getTimeInMillis());
			new SlideDateTimePicker.Builder(getSupportFragmentManager())
					.setListener(listener)
					.setInitialDate(initDate)
					.setIs24HourTime(true)
					.build().show();
			break;
		// 用户身高
		case R.id.layout_user_height:
			selectHeight();
			break;
		// 用户体重
		case R.id.layout_user_weight:
			selectWeight();
			break;
		// 用户腰围
		case R.id.layout_user_waistline:
			selectWaistline();
			break;
		// 用户臀围
		case R.id.layout_user_hipline:
			selectHipline();
			break;
		// 用户目标
		case R.id.layout_user_target:
			selectTarget();
			break;
			
		// 确定按钮
		case R.id.btn_ok:
			// A photo tag exists only after onActivityResult has saved a picked or cropped bitmap.
			// In that case uploadPhoto runs, and its success callback calls addMember or
			// modifyMemberInfo with the returned URL. Otherwise the request goes out at once with
			// an empty URL, which both methods leave out of userImg.
			if(isAddMember) {
				if(user_photo.getTag() != null) {
					uploadPhoto();
				} else {
					addMember("");
				}
			} else {
				if(user_photo.getTag() != null) {
					uploadPhoto();
				} else {
					modifyMemberInfo("");
				}
			}
			break;
			
        // 点击全屏透明布局关闭抽屉布局
		case R.id.topPhotoLayout:
			// Tapping the transparent layer closes the drawer without picking a photo.
			popSelectWindow(false);
			break;
		// 手机拍照
		case R.id.layout_photo_by_phone_taken_container:
			// 拍照
			photographByPhone();
			break;
		// 相册选取
		case R.id.layout_photo_by_album_taken_container:
			// 选择相册图片
			selectPhotoAlbum();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 选择性别
	 */
	private void selectSex() {
		// Index 0 is 男 and index 1 is 女; any other current text, empty included, preselects index
		// 0.
		ArrayList<String> sexList = new ArrayList<String>();
		sexList.add("男");
		sexList.add("女");
		
		int sexIndex = 0;
		if(text_user_sex.getText().toString().equals("女")) {
			sexIndex = 1;
		}
		
		ComSelectDialog selectSexDialog = new ComSelectDialog(
				this, "选择性别", sexList, sexIndex, "", new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String name) {
						text_user_sex.setText(name);
					}
				});
		selectSexDialog.show();
	}
	
	/**
	 * 选择身高
	 */
	private void selectHeight() {
		// The list holds 161 heights from 40 to 200 (i + 40 for i = 0..160). A row showing 175
		// preselects index 135, and text that matches none of them preselects index 0, which is
		// 40.
		int heightIndex = 0;
		ArrayList<String> heightList = new ArrayList<String>();
		
		for(int i = 0; i < 161; i++) {
			heightList.add((i + 40) + "");
			if(text_user_height.getText().toString().equals((i + 40) + "")) {
				heightIndex = i;
			}
		}
		
		ComSelectDialog selectHeightDialog = new ComSelectDialog(
				this, "选择身高", heightList, heightIndex, "cm", new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String name) {
						text_user_height.setText(name);
					}
				});
		selectHeightDialog.show();
	}
	
	/**
	 * 选择体重
	 */
	private void selectWeight() {
		// The list holds 161 weights from 20 to 180, so a row showing 70 preselects index 50. Text
		// that is not exactly one of these integers preselects index 0.
		int weightIndex = 0;
		ArrayList<String> weightList = new ArrayList<String>();
		
		for(int i = 0; i < 161; i++) {
			weightList.add((i + 20) + "");
			if(text_user_weight.getText().toString().equals((i + 20) + "")) {
				weightIndex = i;
			}
		}
		
		ComSelectDialog selectWeightDialog = new ComSelectDialog(
				this, "选择体重", weightList, weightIndex, "kg", new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String name) {
						text_user_weight.setText(name);
					}
				});
		selectWeightDialog.show();
	}
	
	/**
	 * 选择腰围
	 */
	private void selectWaistline() {
		// The list holds 171 values from 30 to 200; a row showing 80 preselects index 50.
		int selIndex = 0;
		ArrayList<String> itemList = new ArrayList<String>();
		
		for(int i = 0; i < 171; i++) {
			itemList.add((i + 30) + "");
			if(text_user_waistline.getText().toString().equals((i + 30) + "")) {
				selIndex = i;
			}
		}
		
		ComSelectDialog selectDialog = new ComSelectDialog(
				this, "选择腰围", itemList, selIndex, "cm", new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String name) {
						text_user_waistline.setText(name);
					}
				});
		selectDialog.show();
	}
	
	/**
	 * 选择臀围
	 */
	private void selectHipline() {
		// Same 30 to 200 range as the waist picker, matched against the hip row; 95 preselects
		// index 65.
		int selIndex = 0;
		ArrayList<String> itemList = new ArrayList<String>();
		
		for(int i = 0; i < 171; i++) {
			itemList.add((i + 30) + "");
			if(text_user_hipline.getText().toString().equals((i + 30) + "")) {
				selIndex = i;
			}
		}
		
		ComSelectDialog selectDialog = new ComSelectDialog(
				this, "选择臀围", itemList, selIndex, "cm", new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String name) {
						text_user_hipline.setText(name);
					}
				});
		selectDialog.show();
	}
	
	/**
	 * 选择目标
	 */
	private void selectTarget() {
		// Same 20 to 180 list as the weight picker, matched against the target row; 55 preselects
		// index 35.
		int weightIndex = 0;
		ArrayList<String> weightList = new ArrayList<String>();
		
		for(int i = 0; i < 161; i++) {
			weightList.add((i + 20) + "");
			if(text_user_target.getText().toString().equals((i + 20) + "")) {
				weightIndex = i;
			}
		}
		
		ComSelectDialog selectWeightDialog = new ComSelectDialog(
				this, "选择目标体重", weightList, weightIndex, "kg", new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String name) {
						text_user_target.setText(name);
					}
				});
		selectWeightDialog.show();
	}
	
	// 选择时间时间监听
	private SlideDateTimeListener listener = new SlideDateTimeListener() {
		// Age is the difference in calendar years, lowered by one when the picked month comes
		// after the current month; days are not compared. With a year difference of 34, a picked
		// August and a current May give 5 - 8 < 0 and an age of 33, while the months the other way
		// round keep 34.
		@Override
		public void onDateTimeSet(Date date) {
			Date curDate = new Date();
			int age = curDate.getYear() - date.getYear();
			if(curDate.getMonth() - date.getMonth() < 0) {
				age--;
			}
			
			text_user_age.setText(age + "");
		}

		// Cancelling leaves the age row as it was.
		@Override
		public void onDateTimeCancel() {
		}
	};
	
	/**
	 * 弹出拍照控件
	 * 
	 * @param isOpen 为true时显示透明背景并打开抽屉, 为false时隐藏透明背景并关闭抽屉.
	 */
	private void popSelectWindow(boolean isOpen) {
		// Opening makes the layer and the drawer visible and animates the drawer open. Closing
		// hides the layer and animates the drawer shut only if it is open; the drawer view itself
		// stays visible.
		if (isOpen) {
			Animation alphaAnimation = AnimationUtils.loadAnimation(this,
					R.anim.alpha_animation1);
			fullScreenLayout.setAnimation(alphaAnimation);
			// 透明层显示
			fullScreenLayout.setVisibility(View.VISIBLE);
			// 抽屉布局显示
			drawle.setVisibility(View.VISIBLE);
			// 打开抽屉
			drawle.animateOpen();

		} else {
			Animation alphaAnimation = AnimationUtils.loadAnimation(this,
					R.anim.alpha_animation2);
			fullScreenLayout.setAnimation(alphaAnimation);
			// 透明层隐藏
			fullScreenLayout.setVisibility(View.GONE);
			// The isOpened check keeps animateClose from running on a drawer that is already
			// closed.
			if (drawle != null && drawle.isOpened()) {
				drawle.animateClose();
			}
		}
	}
	
	/**
	 * 手机拍摄
	 */
	private void photographByPhone() {
		// 隐藏透明布局
		fullScreenLayout.setVisibility(View.GONE);
		// Both photo actions close the drawer and hide the layer before the storage check, so the
		// menu goes away even when no intent can be started.
		drawle.close();
		if (imageFile == null) {
			Toast.makeText(this, "无sd卡", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The name is dateFormat applied to the tap time plus .jpg, inside imageFile.
		// takePhotoFile is kept in a field because onActivityResult needs it for the crop step.
		String photoName = dateFormat.format(new Date()) + ".jpg";
		Intent pointIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePhotoFile = new File(imageFile.getAbsolutePath() + "/" + photoName);
		pointIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePhotoFile));
		// Request code 1 marks the camera capture; onActivityResult answers it by starting the
		// crop under code 2.
		startActivityForResult(pointIntent, 1);
	}
	
	/**
	 * 选择相册图片
	 */
	private void selectPhotoAlbum() {
		drawle.close();
		fullScreenLayout.setVisibility(View.GONE);
		if (imageFile == null) {
			Toast.makeText(this, "无sd卡", Toast.LENGTH_SHORT).show();
			return;
		}
		// Request code 3 marks the album pick, whose result is read as a bitmap from the data
		// extra.
		startActivityForResult(PhotoUtil.selectPhotoAlbumIntent(imageFile), 3);
	}
	
	/**
	 * The codes form one chain: 1 (capture) starts the crop, and 2 (crop) or 3 (album) delivers a
	 * bitmap in the "data" extra, which is shown, measured, saved, and has its file stored as the
	 * photo view's tag. Results other than RESULT_OK are ignored, so the earlier photo and tag
	 * stay.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// 拍照返回后裁剪
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(takePhotoFile), "image/*");
			// The crop asks for a 1:1 square of 80 by 80 pixels, and return-data asks for the
			// bitmap inside the result, which branch 2 reads.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 80);
			intent.putExtra("outputY", 80);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);
			
		} else if(requestCode == 3 && resultCode == RESULT_OK) {
			// 相册选择返回的数据
			Bitmap selectedBitMap = (Bitmap)data.getExtras().get("data");
			
			// imageList is replaced rather than appended to, so it only ever holds the latest
			// bitmap.
			imageList = new ArrayList<Bitmap>();
			imageList.add(selectedBitMap);
			
			user_photo.setImageBitmap(selectedBitMap);
			
			photoHeight = selectedBitMap.getHeight();
			photoWidth = selectedBitMap.getWidth();
			
			File photoFile = PhotoUtil.savePhotoBitmap(selectedBitMap);
			// The saved file becomes the tag, and that tag is what the OK button checks to decide
			// on an upload.
			user_photo.setTag(photoFile);
			
		} else if(requestCode == 2 && resultCode == RESULT_OK) {
			// 裁剪返回的数据
			Bitmap currentBitMap = (Bitmap)data.getExtras().get("data");
			
			imageList = new ArrayList<Bitmap>();
			imageList.add(currentBitMap);
			
			user_photo.setImageBitmap(currentBitMap);
			
			// These sizes travel with the upload as zoomHeight and zoomWidth; for a crop that
			// follows the 80 by 80 request, both are 80.
			photoHeight = currentBitMap.getHeight();
			photoWidth = currentBitMap.getWidth();
			
			File photoFile = PhotoUtil.savePhotoBitmap(currentBitMap);
			user_photo.setTag(photoFile);
		}
	}
	
	/**
	 * 上传头像到服务器
	 */
	private void uploadPhoto() {
		// Three checks come before sending: a stored token, a tagged file, and that file existing
		// on disk. Each failure shows a toast and returns with nothing sent.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if(TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
			return;
		}
		
		File photoFile = null;
		if(user_photo.getTag() != null) {
			photoFile = (File) user_photo.getTag();
		}
		
		if(photoFile == null) {
			Toast.makeText(this, "请选择头像", Toast.LENGTH_SHORT).show();
			return;
		} else if(!photoFile.exists()) {
			Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		
		try {
			params.put("uploadFile", photoFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		params.put("zoomWidth", photoWidth);
		params.put("zoomHeight", photoHeight);
		params.put("mark", true);
		params.put("uploadNum", 1);
		params.put("isJson", true);
		
		// The upload is a multipart POST, and only onSuccess carries on. It reads fileUrl, which
		// optString gives as an empty string when the key is absent, so a reply without it leads
		// to a save without userImg.
		HttpUtil.post(Urls.upload, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "uploadPhoto/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "uploadPhoto/onSuccess", response.toString());
				String url = response.optString("fileUrl");
				if(isAddMember) {
					addMember(url);
				} else {
					modifyMemberInfo(url);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// On failure nothing is saved and the form stays open, so the user can press OK
				// again.
				Toast.makeText(AddMemberActivity.this, "上传图片失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 添加成员
	 */
	private void addMember(String photoUrl) {
		// The stored login token authorises the register call. Name is the only required field;
		// the others are sent exactly as their rows show them, possibly empty.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if(TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String name = text_user_name.getText().toString();
		if(TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请填写用户名", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String gender = text_user_sex.getText().toString();
		String age = text_user_age.getText().toString();
		String height = text_user_height.getText().toString();
		String weight = text_user_weight.getText().toString();
		String waistline = text_user_waistline.getText().toString();
		String hipline = text_user_hipline.getText().toString();
		String targetWeight = text_user_target.getText().toString();
		
		RequestParams params = new RequestParams();
		// requestId comes from the application's getAppId and method selects the server action,
		// the same pattern modifyMemberInfo and delectMember follow.
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "register");
		params.put("msgToken", msgToken);
		// userImg is sent only with a non-empty URL, so a submit without a new photo carries no
		// image field.
		if(!TextUtils.isEmpty(photoUrl)) {
			params.put("userImg", photoUrl);
		}
		params.put("nickName", name);
		params.put("age", age);
		params.put("gender", gender);
		params.put("height", height);
		params.put("weight", weight);
		params.put("waistline", waistline);
		params.put("hipline", hipline);
		params.put("targetWeight", targetWeight);
		
		// All three profile calls are GET requests to Urls.address with the fields as query
		// parameters.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				// 只记录路径, 查询参数中带有 msgToken
				LogUtil.i(TAG, "addMember/setRequestURI", String.valueOf(requestURI.getPath()));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "addMember/onSuccess", response.toString());
				// The server reports problems through error. Any non-empty value that does not
				// contain null is shown and keeps the screen open. A missing key gives an empty
				// string, and a JSON null comes back from optString as the text null; both count
				// as success.
				String error = response.optString("error");
				if(error != null && !error.contains("null") && !TextUtils.isEmpty(error)) {
					Toast.makeText(AddMemberActivity.this, error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AddMemberActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the caller that the list changed.
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(AddMemberActivity.this, "添加成员失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 修改个人资料
	 */
	private void modifyMemberInfo(String photoUrl) {
		// Here msgToken is the edited member's id from memberInfo, not the stored login token used
		// by addMember and delectMember. memberInfo comes from the intent in edit mode, the only
		// mode that leads here.
		String msgToken = memberInfo.getId();
		if(TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String name = text_user_name.getText().toString();
		if(TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请填写用户名", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String gender = text_user_sex.getText().toString();
		String age = text_user_age.getText().toString();
		String height = text_user_height.getText().toString();
		String weight = text_user_weight.getText().toString();
		String waistline = text_user_waistline.getText().toString();
		String hipline = text_user_hipline.getText().toString();
		String targetWeight = text_user_target.getText().toString();
		// In pounds the fields show converted values until re-picked; those go back as the stored kilograms.
		if(mUnit.contains("lb")) {
			// If a stored 60 is shown as toPound("60") and the row still equals that text, the
			// stored 60 is sent. A value picked afterwards no longer matches and is sent as
			// picked.
			if(weight.equals(toPound(memberInfo.getWeight()))) {
				weight = memberInfo.getWeight();
			}
			if(targetWeight.equals(toPound(memberInfo.getTarget()))) {
				targetWeight = memberInfo.getTarget();
			}
		}
		
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		// editUserInfo carries the same fields as register, plus userImg only when a new photo was
		// uploaded.
		params.put("method", "editUserInfo");
		params.put("msgToken", msgToken);
		if(!TextUtils.isEmpty(photoUrl)) {
			params.put("userImg", photoUrl);
		}
		params.put("nickName", name);
		params.put("age", age);
		params.put("gender", gender);
		params.put("height", height);
		params.put("weight", weight);
		params.put("waistline", waistline);
		params.put("hipline", hipline);
		params.put("targetWeight", targetWeight);
		
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				// 只记录路径, 查询参数中带有 msgToken
				LogUtil.i(TAG, "modifyMemberInfo/setRequestURI", String.valueOf(requestURI.getPath()));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "modifyMemberInfo/onSuccess", response.toString());
				String error = response.optString("error");
				if(error != null && !error.contains("null") && !TextUtils.isEmpty(error)) {
					Toast.makeText(AddMemberActivity.this, error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AddMemberActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
					// RESULT_OK, as after adding or deleting, tells the caller the member data
					// changed.
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(AddMemberActivity.this, "修改资料失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 删除成员
	 */
	private void delectMember() {
		// Deletion sends the login token as msgToken and the member's id as childToken, so both
		// must be non-empty.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if(TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The delete button appears only in edit mode, the path where memberInfo is passed in; an
		// empty id stops here with a toast.
		if(TextUtils.isEmpty(memberInfo.getId())) {
			Toast.makeText(this, "用户不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "deleteRelation");
		params.put("msgToken", msgToken);
		params.put("childToken", memberInfo.getId());
		
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				// 只记录路径, 查询参数中带有 msgToken
				LogUtil.i(TAG, "delectMember/setRequestURI", String.valueOf(requestURI.getPath()));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "delectMember/onSuccess", response.toString());
				String error = response.optString("error");
				// Same error convention as the add and edit calls: a real error text keeps the
				// screen open, and anything else finishes with RESULT_OK.
				if(error != null && !error.contains("null") && !TextUtils.isEmpty(error)) {
					Toast.makeText(AddMemberActivity.this, error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AddMemberActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(AddMemberActivity.this, "删除失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
