/*
 * Full-screen image viewer that shows a placeholder and a loading dialog. It then loads a remote
 * image from the "href" extra and/or a local file from the "path" extra, and dismisses the dialog
 * once an image is set. Touch gestures pan and pinch-zoom the image through two matrices.
 * savedMatrix is captured when a gesture starts, and every move rebuilds matrix from it plus the
 * total offset or scale, so changes do not compound per event. A plain tap or the back key
 * finishes the activity, while the moved flag keeps the end of a drag or pinch from counting as a
 * tap.
 */
package com.solteto.packetsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class ShowImageActivity extends Activity implements View.OnTouchListener{

			private ImageView image;
			/**
			 * Transform shown on screen, pushed to the view after every touch event.
			 */
			private Matrix matrix = new Matrix();
			/**
			 * Snapshot taken at finger down or second-finger down, which each move starts again
			 * from.
			 */
			private Matrix savedMatrix = new Matrix();
			private ImgLoader imgloader = new ImgLoader();

			// 定义三个模式，无，拖动，缩放
			static final int NONE = 0;
			static final int DRAG = 1;
			static final int ZOOM = 2;
			/**
			 * POINTER_UP sets NONE, so after a pinch the remaining finger does not drag until a
			 * fresh ACTION_DOWN.
			 */
			int mode = NONE;
			boolean moved = false;// 拖动或缩放过，抬起时不算点击

			// 定义两个 PointF 对象
			PointF start = new PointF();
			PointF mid = new PointF();
			/**
			 * Finger spacing when the second finger lands. Spreading from 200 to 300 pixels gives
			 * a scale of 300/200 = 1.5.
			 */
			float oldDist = 1f;
			
			private String url = null;
			private String path = null;

			private ImageLoadingDialog dialog = null;

			 View.OnClickListener gbclick =new  View.OnClickListener(){   
				 public void onClick(View v) {    
					 finish();    
				 }    
		        };    

			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(MResource.getIdByName(this.getApplication(),"layout","imgsf"));
				try {
					dialog = new ImageLoadingDialog(getApplication(),this);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					image = (ImageView) findViewById(MResource.getIdByName(this.getApplication(),"id","img"));
					image.setImageResource(MResource.getIdByName(this.getApplication(),"drawable","camera_loading"));
					
					// If both extras are present, both loads run, and whichever sets the image
					// last is shown. Missing extras throw inside the try, which leaves the
					// placeholder and dialog up.
					Bundle bundle = getIntent().getExtras();
					url = bundle.getString("href");
					path = bundle.getString("path");
					if (url!= null) {
						loadImage(url);
					}
					if (path != null) {
						loadSdCardImg(path);
					}
					image.setOnTouchListener(this);
					image.setLongClickable(true);
					image.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finish();
							if (null != dialog) {
								dialog.dismiss();
							}
							imgloader.closeImgLoader();
							
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			private void loadImage(String imgurl) {
				try {
					// Returns a cached drawable at once, or null with the image delivered later
					// through the callback. Either route dismisses the dialog.
					Drawable cacheImage = imgloader.loadDrawable(imgurl,
							new ImgLoader.ImageCallback() {

								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									image.setImageDrawable(imageDrawable);
									image.setAdjustViewBounds(true);
									dialog.dismiss();
								}
							});

					if (cacheImage != null) {
						image.setImageDrawable(cacheImage);
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			private void loadSdCardImg(String imagePath) {
				try {
					File file = new File(imagePath);
					// A missing file does nothing, so the placeholder and dialog stay.
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
					if (file.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
						image.setImageBitmap(bitmap);
						dialog.dismiss();
					}
				} catch (OutOfMemoryError e) {
					Toast.makeText(this, getString(MResource.getIdByName(this.getApplication(),"string","please_retry")), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}catch (Exception e) {
					Toast.makeText(this, getString(MResource.getIdByName(this.getApplication(),"string","file_notfound")), Toast.LENGTH_SHORT).show();
				}
				
			}

			/** 计算两指之间的距离 */
			private float spacing(MotionEvent event) {
				// Only pointers 0 and 1 are used. Fingers at (0,0) and (30,40) give 50.
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(x * x + y * y);
			}

			/** 求两指之间的中点 */
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Copying the view's current matrix before switching to MATRIX keeps the image
					// where the previous scale type placed it.
					matrix.set(image.getImageMatrix());
					image.setScaleType(ImageView.ScaleType.MATRIX);// 之后按矩阵显示，拖动缩放才生效
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					moved = false;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:// 两指触屏
					oldDist = spacing(event);
					moved = true;

					// Spacings of 10 pixels or less are skipped so the scale is never computed
					// from a near-zero divisor. In that case mode stays DRAG.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;

				// 单指拖动或两指缩放
				case MotionEvent.ACTION_MOVE:
					// Movement within the system touch slop leaves moved false, so a slightly
					// shaky tap still closes the viewer.
					if (Math.hypot(event.getX() - start.x, event.getY() - start.y) > ViewConfiguration.get(this).getScaledTouchSlop()) {
						moved = true;
					}
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);// 移动
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							float scale = newDist / oldDist;// 相对现在缩放比例
							matrix.postScale(scale, scale, mid.x, mid.y);// 缩放点为两指中点
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					if (moved) {
						// The view then handles this release as a cancel, so the click listener
						// does not fire after a drag or pinch.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				}

				image.setImageMatrix(matrix);
				// Returning false lets the view still handle the event, so the tap-to-close click
				// listener fires; the end of a drag or pinch reaches it as a cancel.
				return false;
			}

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Finishes here, and super also receives the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击返回键关闭界面
					finish();
				}
				return super.onKeyDown(keyCode, event);
			}
		}
