/*
 * A title-less dialog whose content is the layout named dialog_imageloading in the given
 * Application's package.
 */
package com.solteto.packetsdk;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/*
 * 名称，图片加载中对话框
 */
public class ImageLoadingDialog extends Dialog {

	public ImageLoadingDialog(Application app, Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(app, "layout",
				"dialog_imageloading"));
	}
}
