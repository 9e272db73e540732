/*
 * Plain holder of eleven string fields; even numeric values such as age, height and weight are
 * kept as strings. It is Parcelable, so it can be passed in an Intent or Bundle. The private
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must always change together.
 */
package com.prinero.treadmill.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member: the account's own profile or one of its members. id holds the member's msgToken.
 */
public class MemberInfo implements Parcelable {

	private String id;
	private String nick;
	private String age;
	private String avatar;
	private String height;
	private String weight;
	private String lastWeight;
	private String sex;
	private String waistline;
	private String hipline;
	private String target;

	public MemberInfo() {
	}

	/**
	 * Order must match writeToParcel field for field. A field added to one side only makes every
	 * later field read the wrong value.
	 */
	private MemberInfo(Parcel in) {
		id = in.readString();
		nick = in.readString();
		age = in.readString();
		avatar = in.readString();
		height = in.readString();
		weight = in.readString();
		lastWeight = in.readString();
		sex = in.readString();
		waistline = in.readString();
		hipline = in.readString();
		target = in.readString();
	}

	/**
	 * Android finds this through the required public static CREATOR name when it rebuilds
	 * MemberInfo objects from a Parcel.
	 */
	public static final Parcelable.Creator<MemberInfo> CREATOR = new Parcelable.Creator<MemberInfo>() {
		@Override
		public MemberInfo createFromParcel(Parcel in) {
			return new MemberInfo(in);
		}

		@Override
		public MemberInfo[] newArray(int size) {
			return new MemberInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because none of the contents are file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null and readString gives null back, so fields that were never set
		// survive the round trip as null.
		dest.writeString(id);
		dest.writeString(nick);
		dest.writeString(age);
		dest.writeString(avatar);
		dest.writeString(height);
		dest.writeString(weight);
		dest.writeString(lastWeight);
		dest.writeString(sex);
		dest.writeString(waistline);
		dest.writeString(hipline);
		dest.writeString(target);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getLastWeight() {
		return lastWeight;
	}

	public void setLastWeight(String lastWeight) {
		this.lastWeight = lastWeight;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getWaistline() {
		return waistline;
	}

	public void setWaistline(String waistline) {
		this.waistline = waistline;
	}

	public String getHipline() {
		return hipline;
	}

	public void setHipline(String hipline) {
		this.hipline = hipline;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
