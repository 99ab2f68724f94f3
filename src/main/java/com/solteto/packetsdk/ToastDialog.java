/*
 * Modal prompt that shows either a bitmap or a text message above a confirm button that closes it.
 * The constructors only store the layout, theme, content and bitmap. onCreate inflates layoutRes,
 * looks up the three views by name, and picks image or text depending on whether bm was given.
 */
package com.solteto.packetsdk;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * dialog提示框
 */
public class ToastDialog extends Dialog implements View.OnClickListener {
	private Button confirmBtn;
	public ImageView toastImg;
	public TextView toastView;
	private int check_count = 0;
	private Application application;
	int layoutRes;
	Context context;
	public final static int TOAST_TIME = 1 * 1000;
	/**
	 * Defaults to empty, so the text branch shows an empty message when no content is passed.
	 */
	public String content = "";
	public Bitmap bm;

	public ToastDialog(Application application, Context context, int theme,
			int resLayout, String content) {
		super(context, theme);
		this.application = application;
		this.context = context;
		this.layoutRes = resLayout;
		this.content = content;
	}

	public ToastDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ToastDialog(Context context, int resLayout) {
		super(context);
		this.context = context;
		this.layoutRes = resLayout;
	}

	public ToastDialog(Context context, int theme, int resLayout, Bitmap bm) {
		super(context, theme);
		this.context = context;
		this.layoutRes = resLayout;
		this.bm = bm;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(layoutRes);
		confirmBtn = (Button) findViewById(MResource.getIdByName(this.application, "id", "toast_btn"));
		toastImg =  (ImageView) findViewById(MResource.getIdByName(this.application, "id", "toast_img"));
		toastView = (TextView) findViewById(MResource.getIdByName(this.application, "id", "toast_content"));
		// A bitmap takes priority: the text view is hidden even if content was set.
		if(bm != null){
			toastView.setVisibility(View.GONE);
			toastImg.setVisibility(View.VISIBLE);
			toastImg.setImageBitmap(bm);
		} else {
			toastImg.setVisibility(View.GONE);
			toastView.setVisibility(View.VISIBLE);
			toastView.setText(content);
			toastView.setTextColor(Color.BLACK);
		}
		confirmBtn.setTextColor(Color.BLACK);
		confirmBtn.setOnClickListener(this);
	}

	/**
	 * Only the confirm button registers this listener; its id is resolved again by name and
	 * matched before dismissing.
	 */
	@Override
	public void onClick(final View v) {
		if (v.getId() == MResource.getIdByName(getContext(), "id", "toast_btn")) {
			this.dismiss();
		}
	}

}
