package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the +1 button of the social sign-in service, which is not rebuilt here: a plain
 * button that shows "+1" and keeps the URL and request code it is initialized with.
 */
public class PlusOneButton extends Button {

	private String url;
	private int activityRequestCode;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	/**
	 * Only stores the values; the real button also wires its +1 click to them.
	 */
	public void initialize(String url, int activityRequestCode) {
		this.url = url;
		this.activityRequestCode = activityRequestCode;
	}

	public String getUrl() {
		return url;
	}

	public int getActivityRequestCode() {
		return activityRequestCode;
	}
}
