/*
 * A button that, when clicked, asks its hosting activity to start either the camera or the gallery
 * picker, chosen by the button's content description. The result comes back in that activity's
 * onActivityResult under request code 1 (camera) or 2 (gallery).
 */
package com.solteto.packetsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class MyIntentToPhotoButton extends Button{
	
	/**
	 * Request code sent with the camera intent; the host activity's result handler compares
	 * against it.
	 */
	public static final int PHOTOHRAPH = 1;
	public static final int PHOTOZOOM = 2;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Field initializers run after super(), so getContext() is already set here; the cast requires
	 * an Activity context, otherwise construction throws ClassCastException.
	 */
	private Activity activity=(Activity) getContext();

	public MyIntentToPhotoButton(Context context) {
		super(context);
		jumpIntent();
	}
	
	public MyIntentToPhotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		jumpIntent();
	}
	
	public MyIntentToPhotoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		jumpIntent();
	}
	
	/**
	 * Every constructor calls this, so each instance gets its click listener; calling it again
	 * replaces the listener.
	 */
	public void jumpIntent(){
	this.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v ) {
			// The content description selects camera capture; anything else opens the gallery
			if(getContentDescription() != null && getContentDescription().toString().equals("Camera")){
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the photo to temp.jpg under a danbao folder on external
                // storage, so the host must read that file rather than the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, 
                		Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/danbao/temp.jpg")));

				activity.startActivityForResult(intent, PHOTOHRAPH);
			}else{
				// ACTION_PICK on the external images URI lets the user choose an existing image;
				// its content URI returns as the result intent's data.
				Intent getAlbum = new Intent(Intent.ACTION_PICK);
				getAlbum.setType(IMAGE_UNSPECIFIED);
				getAlbum.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(getAlbum, PHOTOZOOM);
			}
		}
	});
	}
}
