package com.prinero.treadmill.bean;

/**
 * One chart point: its value and the date label under it.
 */
public class WeightData {

	/**
	 * Until the setters are called, value is 0 and lable is null.
	 */
	private float value;
	private String lable;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}
}
