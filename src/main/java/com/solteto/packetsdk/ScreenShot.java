/*
 * Draws the activity's whole window into a bitmap and writes it as PNG to save.png in a danbao
 * folder on external storage, replacing any earlier file.
 */
package com.solteto.packetsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * 名称，截屏，保存到 SD卡/danbao/save.png 供分享
 */
public class ScreenShot {

	public static void shoot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// A view that is not laid out yet has size 0, which createBitmap rejects, so the size is
		// at least 1 by 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
				Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File(Environment.getExternalStorageDirectory() + "/danbao/");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, "save.png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
