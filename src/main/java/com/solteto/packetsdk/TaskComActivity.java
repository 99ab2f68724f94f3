/*
 * Lets the user hand in proof for a task. It shows a reference image downloaded from the task's
 * picture address, previews a picked or cropped local image, and on submit builds a query-string
 * URL from task, user and device fields. It then passes the image path and that URL to
 * HttpMultipartPost. getFindViews, run from onCreate, copies the launching intent's extras into
 * fields and wires the views. onActivityResult sets Upfile, which the submit handler requires
 * before it sends anything. Mytask fetches the reference bitmap off the UI thread, and
 * MyUploadTask streams one file as a single multipart part while reporting percent progress.
 */
package com.solteto.packetsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TaskComActivity extends Activity {

	/**
	 * Request codes for startActivityForResult. onActivityResult handles PHOTOZOOM (a gallery
	 * pick) and PHOTORESOULT (the crop output that startPhotoZoom requests).
	 */
	public final static int PHOTOHRAPH = 1;// 拍照
	public final static int PHOTOZOOM = 2; // 缩放
	public final static int PHOTORESOULT = 3;// 结果
	public static final int NONE = 0;
	public ImageView userPicImageView;// 选择图片
	public TextView ePicTextView;
	private EditText workaddressEditText;// 任务地址
	public Button sbtButton;// 提交数据
	private EditText Ext_2;
	private EditText Ext_1;
	private TextView pageTitle;
	List<Map<String, Object>> list;

	private String descString;
	/**
	 * Fixed external-storage path that startPhotoZoom hands to the crop activity as its output,
	 * and that the PHOTORESOULT branch then reads back as the upload file.
	 */
	public File picture = new File(Environment.getExternalStorageDirectory()
			+ "/danbao/temp.jpg");

	private Spinner task_sp;

	/**
	 * Indexed by spinner position in the item listener, so each array needs at least as many
	 * entries as task_sp has items. They are static, so every instance of this activity shares
	 * them.
	 */
	private static String cash[];
	private static String desc[];
	private ArrayAdapter<String> adapter;
	private static String m[];
	private View task_img;

	// 进度条相关
	private ProgressBar mPgBar;
	private TextView mTvProgress;
	public AlertDialog alDialog;
	public String regPicString;// 商家图片
	public String regTypeString;// 判断类型
	public String pt_idString;// pt_id
	public String taskIdString;
	private HttpMultipartPost post;
	public Bundle bundle;
	Core core;
	/**
	 * First set from the reg_cash extra in getFindViews, then overwritten by each spinner
	 * selection.
	 */
	public String regCashString = "";// 任务赏金
	public String uidString;// uid
	public AsyncHttpClient client = new AsyncHttpClient();
	public static final String IMAGE_UNSPECIFIED = "image/*";

	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout",
				"delivery_layout"));
		// Must run before the listener below: it assigns sbtButton and reads the extras that the
		// submit URL uses.
		getFindViews();
		core = new Core(this);

		// 提交审核内容
		sbtButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Upfile stays null until onActivityResult records an image, so tapping submit
					// before picking one only shows a prompt.
					if (Upfile == null) {
						Toast.makeText(
								TaskComActivity.this,
								getString(MResource.getIdByName(
										getApplication(), "string",
										"select_local")), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(
								TaskComActivity.this,
								getString(MResource.getIdByName(
										getApplication(), "string",
										"submit_waitting")), Toast.LENGTH_SHORT)
								.show();
						String urlString = "";
						// 检测文件是否存在
						File file = new File(Upfile);
						// The picked path may no longer exist by submit time, so it is checked
						// again before any request is built.
						if (file.exists()) {
							// Every field travels in the query string, and only pt_idString is
							// URL-encoded. If the pt_id extra is absent, encode throws and the
							// catch below shows the overtime message. The sign is Core.getMD5Str
							// over task id, DianZGroup.uid, IMEI and a constant suffix, while the
							// uid field carries uidString from the extras. Spaces in the device
							// model become colons.
							urlString = "http://img1.upload.example/app/danbao.php?op=comment&uid=" + uidString
									+ "&taskid=" + taskIdString + "&imei="
									+ core.getIMEI() + "&ptname="
									+ URLEncoder.encode(pt_idString, "utf8")
									+ "&sign="
									+ Core.getMD5Str(taskIdString + DianZGroup.uid + core.getIMEI() + "YOUR_SIGN_SALT")
									+ "&appid="+Core.AppId
									+ "&mac=" + core.getMac() + "&imsi="
									+ core.getIMSI() + "&cpu="
									+ core.getCPUinfo() + "&system="
									+ core.getSysVer() + "&device_type="
									+ core.getMob().replaceAll(" ", ":").trim();
							Core.dump(urlString);
							// The handler returns right after execute(), so the submit-waiting
							// toast is the only immediate feedback.
							post = new HttpMultipartPost(TaskComActivity.this,
									Upfile, urlString);
							post.execute();
						} else {
							// A duration of 1 is Toast.LENGTH_LONG.
							Toast.makeText(
									TaskComActivity.this,
									getString(MResource.getIdByName(
											getApplication(), "string",
											"file_note")), 1).show();
						}
					}
				} catch (Exception e) {
					// Any exception while building or starting the request, including encoding, is
					// reported here with the jiaogao_overtime string.
					e.printStackTrace();
					Toast.makeText(
							TaskComActivity.this,
							getString(MResource.getIdByName(getApplication(),
									"string", "jiaogao_overtime")),
							Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	// 找到相应控件
	private void getFindViews() {
		// Every read below assumes the launcher supplied extras. TaskDetailActivity's
		// four-argument jiaogao sends no reg_type, so regTypeString is null on that path.
		bundle = this.getIntent().getExtras();
		regCashString = bundle.getString("reg_cash");
		taskIdString = bundle.getString("task_id");
		regPicString = bundle.getString("reg_pic");
		uidString = bundle.getString("uid");
		pt_idString = bundle.getString("pt_id");
		regTypeString = bundle.getString("reg_type");
		workaddressEditText = (EditText) findViewById(MResource.getIdByName(
				getApplication(), "id", "work_adderss"));
		Ext_1 = (EditText) findViewById(MResource.getIdByName(getApplication(),
				"id", "ext_1"));
		Ext_2 = (EditText) findViewById(MResource.getIdByName(getApplication(),
				"id", "ext_2"));
		task_sp = (Spinner) findViewById(MResource.getIdByName(getApplication(),
				"id", "select_task"));
		task_img = findViewById(MResource.getIdByName(getApplication(), "id",
				"task_img"));
		list = new ArrayList<Map<String, Object>>();
		ePicTextView = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "e_pic"));
		userPicImageView = (ImageView) findViewById(MResource.getIdByName(
				getApplication(), "id", "user_pic"));
		userPicImageView.setVisibility(View.VISIBLE);
		core = new Core(this);
		pageTitle = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "username"));
		// 设置页面标题
		pageTitle.setText(getString(MResource.getIdByName(getApplication(),
				"string", "jiaogao")));
		System.out.println(regPicString);
		sbtButton = (Button) findViewById(MResource.getIdByName(
				getApplication(), "id", "sbt_psw"));
		
		// Relative picture paths are made absolute by prefixing Core.getPcAdress(). Addresses that
		// Core.checkHttpValid accepts are used as given.
		if (!Core.checkHttpValid(regPicString)) {
			regPicString = Core.getPcAdress() + regPicString;
		}
		// Runs after the prefixing above. When it finishes, its bitmap replaces whatever
		// userPicImageView shows at that moment.
		new Mytask().execute(regPicString);

		userPicImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开大图查看页面
				Intent intent = new Intent();
				Bundle mbundle = new Bundle();
				// The viewer always gets the resolved reference address, never the local Upfile.
				mbundle.putString("href", regPicString);
				intent.putExtras(mbundle);
				intent.setClass(v.getContext(), ShowImageActivity.class);
				v.getContext().startActivity(intent);
			 }
		});

		findViewById(MResource.getIdByName(getApplication(), "id", "back"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TaskComActivity.this.finish();
					}

				});

		task_sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				regCashString = cash[position];
				descString = desc[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				regCashString = cash[0];
				descString = desc[0];
			}

		});

	}

	/**
	 * Absolute path of the image to upload. It is null until onActivityResult sets it.
	 */
	public String Upfile;

	/**
	 * 获取照片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 0 is RESULT_CANCELED. A cancelled picker or cropper, or one that returns no
		// intent, leaves Upfile and the preview unchanged.
		if (resultCode == 0 || data == null)
			return;

		if (requestCode == PHOTOZOOM) {
			// Querying the MediaStore DATA column turns the content URI into a file path on
			// storage. That path is what gets uploaded.
			Uri originalUri = data.getData(); // 获得图片的uri
			String[] proj = { MediaStore.Images.Media.DATA };
			// 好像是android多媒体数据库的封装接口，具体的看Android文档
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			// 按我个人理解 这个是获得用户选择的图片的索引值
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			// 最后根据索引值获取图片路径
			ePicTextView.setVisibility(View.GONE);
			Upfile = (cursor.getString(column_index));
			// 按屏幕大小取样解码，大图不至于耗尽内存
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight, without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(Upfile, opts);
			// Integer ratio of image size to screen size, taking the larger. A 4000x3000 image on
			// a 1080x1920 screen gives max(3, 1) = 3, and the decoder rounds that down to 2.
			// Ratios below 1 are treated as 1.
			opts.inSampleSize = Math.max(opts.outWidth / getResources().getDisplayMetrics().widthPixels, opts.outHeight / getResources().getDisplayMetrics().heightPixels);
			opts.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(Upfile, opts);
			userPicImageView.setImageBitmap(bm);
		} else if (requestCode == PHOTORESOULT) {
			// 裁剪结果已写入 picture
			ePicTextView.setVisibility(View.GONE);
			// Uses the file written to picture rather than the returned data. It is decoded
			// without sampling, since the crop asks for 80x80.
			Upfile = picture.getPath();
			userPicImageView.setImageBitmap(BitmapFactory.decodeFile(Upfile));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 图片裁剪
	 */
	public void startPhotoZoom(Uri uri) {
		// The crop result comes back under PHOTORESOULT, and its file is then read in
		// onActivityResult.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("output", Uri.fromFile(picture));
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * params[0] is the local file path and params[1] the destination URL. The task returns a
	 * localized success or failure string, which onPostExecute matches.
	 */
	private class MyUploadTask extends AsyncTask<String, Integer, String> {

		// 运行在UI线程中，在调用doInBackground()之前执行
		@Override
		protected void onPreExecute() {
			mTvProgress.setText(getString(MResource.getIdByName(
					getApplication(), "string", "upload_title")));
		}

		// 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
		@Override
		protected String doInBackground(String... params) {
			String srcPath = params[0];
			String dstUrl = params[1];
			// The body is one part: the opening boundary line, a Content-Disposition naming field
			// file with the file name, a blank line, the raw bytes, CRLF, then the closing
			// boundary with trailing hyphens. The boundary must match the one declared in
			// Content-Type.
			String end = "\r\n";
			String twoHyphens = "--";
			// 定义数据分隔线
			String boundary = "******";
			try {
				// With no slash, lastIndexOf gives -1, so the whole path becomes the file name.
				String fileName = srcPath.substring(srcPath.lastIndexOf("/") + 1);
				URL url = new URL(dstUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 允许输入流
				conn.setDoInput(true);
				// 允许输出流
				conn.setDoOutput(true);
				// 不允许使用缓存
				conn.setUseCaches(false);
				// 使用POST（默认GET）
				conn.setRequestMethod("POST");
				// 请求超时6秒
				conn.setConnectTimeout(6000);
				// 设置通用的请求属性
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				// 发送一个文件
				dos.writeBytes(twoHyphens + boundary + end);
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ fileName + "\"" + end);
				// 动文件上传的特殊情况，防止最后少很多空行上去
				dos.writeBytes(end);
				FileInputStream fis = new FileInputStream(srcPath);
				// available() serves as the file size. An empty file never enters the loop, so the
				// division below never sees zero. For a 20000-byte file read in 8192-byte chunks,
				// the published values are 40, 81 and 100.
				long total = fis.available();
				String totalStr = String.valueOf(total);
				// 显示具体的文件大小
				Log.d("文件大小", totalStr);
				byte[] buffer = new byte[8192];
				int currentLen = 0;
				int count = 0;
				while ((count = fis.read(buffer)) != -1) {
					// 实现文件的读取
					dos.write(buffer, 0, count);
					currentLen += count;
					// 调用publishProgress将当前进度传递给onProgressUpdate()更新UI
					publishProgress((int) (((float) currentLen / total) * 100));
				}
				fis.close();
				dos.writeBytes(end);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();
				// 定义BufferedReader输入流来读取URL的响应
				InputStream is = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				// 读取服务器的响应
				br.readLine();
				dos.close();
				is.close();
				return getString(MResource.getIdByName(getApplication(),
						"string", "upload_success"));
			} catch (Exception e) {
				e.printStackTrace();
				return getString(MResource.getIdByName(getApplication(),
						"string", "upload_fail"));
			}
		}

		// 更新进度条
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the whole percent computed in doInBackground, from 0 to 100.
			mPgBar.setProgress(values[0]);
			mTvProgress.setText(getString(MResource.getIdByName(
					getApplication(), "string", "upload_title"))
					+ values[0] + "%");

		}

		@Override
		protected void onPostExecute(String result) {
			mTvProgress.setText(result);
			// Success is recognised by comparing with the same localized string returned above. On
			// failure, the message only replaces the progress text and the dialog stays open.
			if (getString(
					MResource.getIdByName(getApplication(), "string",
							"upload_success")).equals(result)) {
				alDialog.dismiss();
				Toast.makeText(
						TaskComActivity.this,
						getString(MResource.getIdByName(getApplication(),
								"string", "upload_success")), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public class Mytask extends AsyncTask<String, Void, Bitmap> {// 网络请求图片

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] must be an absolute URL, which getFindViews ensures. The bitmap stays null
			// on a non-200 status, on a caught I/O or protocol error, or when the bytes do not
			// decode as an image.
			String path = params[0];
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(path);
			HttpResponse httpResponse;
			Bitmap bitmap = null;
			try {
				httpResponse = httpClient.execute(httpGet);

				int statusCode = httpResponse.getStatusLine().getStatusCode();

				if (statusCode == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					byte[] data = EntityUtils.toByteArray(httpEntity);
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A new client is created per call, so its connection manager is shut down after each
			// attempt.
			httpClient.getConnectionManager().shutdown();
			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result clears the image view.
			userPicImageView.setImageBitmap(result);
		}
	}
}
