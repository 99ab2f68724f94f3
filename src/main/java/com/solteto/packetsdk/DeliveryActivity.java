/*
 * Runs a task submission screen. It reads task ids and a reward image path from the launching
 * intent and loads that image on a background thread. For "new" tasks it also fetches rules that
 * decide whether a screenshot and up to two extra text fields are needed, and fills the reward
 * spinner. The submit button first checks that a required screenshot was picked. It then sends
 * either a special-task request, with the chosen description and the extra fields, or a plain
 * screenshot upload. The picked image path lives in Upfile: onActivityResult writes it and both
 * submit paths read it.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends Activity {

	/**
	 * uidString, taskIdString and regTypeString are copied from the intent extras in getFindViews;
	 * the uid and task id go into the special-task query string.
	 */
	private String uidString;
	private String taskIdString;
	private String regTypeString;
	/**
	 * Read from the "new" extra. When true, getJson fetches rules and submit calls specialTask;
	 * otherwise submit calls deliveryTask.
	 */
	private boolean newboolean = false;
	/**
	 * Image shown in userPicImageView; a value that fails Core.checkHttpValid gets
	 * Core.getPcAdress() prefixed before loading.
	 */
	private String regPicString = "";
	/**
	 * Starts as the "reg_cash" extra and is overwritten with cash[position] whenever the spinner
	 * selection changes.
	 */
	private String regCashString = "";
	
	private EditText workaddressEditText;
	private ImageView userPicImageView;
	private TextView ePicTextView;

	/**
	 * Hidden unless the rule response gives a non-empty hint for them; their text is URL-encoded
	 * as UTF-8 into the special-task request.
	 */
	private EditText Ext_1,Ext_2;
	private View task_img;

	/**
	 * Written only by the MyUploadTask callbacks.
	 */
	private TextView mTvProgress;
	private ProgressBar mPgBar;
	public AlertDialog alDialog;
	/**
	 * Compared with resultCode in onActivityResult; 0 is the value Activity.RESULT_CANCELED has,
	 * so a cancelled pick is ignored.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照

	private String descString;
	/**
	 * Request code whose result Intent carries the content Uri of a gallery image.
	 */
	public static final int PHOTOZOOM = 2; // 缩放
	/**
	 * Request code of the crop started by startPhotoZoom; its result is read back from the picture
	 * file, not from the Intent.
	 */
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";

	private Boolean chinaTelBoolean = false;
	private Spinner task_sp;
	/**
	 * Parallel static arrays filled by getJson: index i of cash and desc belongs to spinner row i,
	 * and they are shared by every instance of this activity.
	 */
	private static String[] displayItems, cash,desc;
	private ArrayAdapter<String> adapter;
	/**
	 * Crop output target, passed as "output" in startPhotoZoom and decoded on PHOTORESOULT.
	 */
	private File picture = new File(Environment.getExternalStorageDirectory()
			+ "/danbao/temp.jpg");
	
	/**
	 * Path of the image to upload. It is null until an image is picked, and set to "" when the
	 * rules say no screenshot is needed.
	 */
	private String Upfile;
	private Bitmap bm;
	private Core core;

	private Bundle bundle;
	private HttpMultipartPost post;
	private AsyncHttpClient client = new AsyncHttpClient();
	// AsyncHttpClient 只弱引用回调：留住它们，应答到主线程前不被回收丢掉
	private AsyncHttpResponseHandler ruleHandler, postHandler;
	/**
	 * Stays false until the rule response arrives, so for non-new tasks the click handler never
	 * blocks on a missing image and deliveryTask does the check instead.
	 */
	private boolean isNeedImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "delivery_layout"));
		core=new Core(this);
		getFindViews();
		findViewById(MResource.getIdByName(getApplication(), "id", "sbt_psw")).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						try {
							// Example: the rules returned jietu "1" and nothing has been picked
							// yet, so Upfile is null and the "select_local" toast is shown instead
							// of submitting.
							if (isNeedImg && Core.isEmpty(Upfile)) {
								Toast.makeText(DeliveryActivity.this,
										getString(MResource.getIdByName(getApplication(), "string", "select_local")),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(DeliveryActivity.this,
										getString(MResource.getIdByName(getApplication(), "string", "submit_waitting")),
										Toast.LENGTH_SHORT).show();
								if (newboolean) {
									specialTask();
								} else {
									// The "type" extra selects the upload op; deliveryTask falls
									// back to "reg" when it is empty.
									deliveryTask(bundle.getString("type"));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(DeliveryActivity.this, getString(MResource.getIdByName(getApplication(), "string", "jiaogao_overtime")), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private void getFindViews() {
		TextView pageTitle = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "username"));
		pageTitle.setText(getString(MResource.getIdByName(getApplication(), "string", "jiaogao")));

		// Kept as a field because the submit handler reads "type" from it later.
		bundle = getIntent().getExtras();
		regCashString = bundle.getString("reg_cash");
		taskIdString = bundle.getString("task_id");
		regPicString = bundle.getString("reg_pic");
		uidString = bundle.getString("uid");
		regTypeString = bundle.getString("reg_type");
		newboolean = bundle.getBoolean("new");

		workaddressEditText = (EditText) findViewById(MResource.getIdByName(getApplication(), "id", "work_adderss"));
		Ext_1 = (EditText) findViewById(MResource.getIdByName(getApplication(), "id", "ext_1"));
		Ext_2 = (EditText) findViewById(MResource.getIdByName(getApplication(), "id", "ext_2"));
		task_sp = (Spinner) findViewById(MResource.getIdByName(getApplication(), "id", "select_task"));
		task_img = findViewById(MResource.getIdByName(getApplication(), "id", "task_img"));
		ePicTextView = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "e_pic"));
		userPicImageView = (ImageView) findViewById(MResource.getIdByName(getApplication(), "id", "user_pic"));
		// A new task waits for the rule response to decide whether the image view shows; other
		// tasks show it at once.
		if(newboolean){
			getJson(taskIdString);
		}else{
			userPicImageView.setVisibility(View.VISIBLE);
		}
		
		Core.dump(regPicString);
		if (!Core.checkHttpValid(regPicString)){
			regPicString = Core.getPcAdress() + regPicString;
		}
		Core.dump(regPicString);
		
		// Loads the reward image off the main thread; Mytask puts the result into
		// userPicImageView.
		new Mytask().execute(regPicString);

		findViewById(MResource.getIdByName(getApplication(), "id", "back")).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		task_sp.setOnItemSelectedListener(new OnItemSelectedListener() {

			// Only fires once getJson has set an adapter, so position is a valid index into cash
			// and desc; for example, row 1 selects cash[1] and desc[1].
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				regCashString = cash[position];
				descString = desc[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
				regCashString = cash[0];
				descString = desc[0];
			}

		});
	}
	
	//get the data - JSON
	public void getJson(String taskId){
		// A fresh local client shadows the field; the handler is stored in ruleHandler, following
		// the field comment on weak references.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Core.getNewApi() + "?tp=control/tglist&op=jjxs_rule&task_id="
				+ taskId, ruleHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response);
					// Response shape: "msg" holds a nested JSON string with jietu, ext_1 and
					// ext_2, and "data" is an array of objects with desc and cash.
					JSONObject tempJsonObject1 = new JSONObject(dataJson.getString("msg"));
					String imgState = tempJsonObject1.getString("jietu");
					String ext1 = tempJsonObject1.getString("ext_1");
					String ext2 = tempJsonObject1.getString("ext_2");
					// Only the exact string "1" requires a screenshot; any other value hides every
					// image view.
					isNeedImg=imgState.equals("1"); 
					if (isNeedImg) {
						userPicImageView.setVisibility(View.VISIBLE);
					} else {
						// An empty path makes new File("") report non-existent in specialTask,
						// which then posts the query without a file body.
						Upfile="";
						task_img.setVisibility(View.GONE);
						ePicTextView.setVisibility(View.GONE);
						userPicImageView.setVisibility(View.GONE);
					}
					
					// A JSON null read with getString comes back as the text "null", so that and
					// the empty string both hide the field.
					if (!"null".equals(ext1) && !"".equals(ext1)) {
						Ext_1.setHint(ext1);
						Ext_1.setVisibility(View.VISIBLE);
					} else {
						Ext_1.setVisibility(View.GONE);
					}
					if (!"null".equals(ext2) && !"".equals(ext2)) {
						Ext_2.setHint(ext2);
						Ext_2.setVisibility(View.VISIBLE);
					} else {
						Ext_2.setVisibility(View.GONE);
					}
					
					JSONArray listjson = dataJson.getJSONArray("data");
					displayItems = new String[listjson.length()];
					cash =  new String[listjson.length()];
					desc =  new String[listjson.length()];
					for (int i = 0; i < listjson.length(); i++) {
						JSONObject tempJsonObject = listjson.optJSONObject(i);
						// Each label joins desc, the "get_reward" string, cash and the "weibi"
						// string.
						displayItems[i] = tempJsonObject.getString("desc")
								+ getString(MResource.getIdByName(getApplication(), "string", "get_reward"))+ tempJsonObject.getString("cash") + getString(MResource.getIdByName(getApplication(), "string", "weibi"));
						cash[i] = tempJsonObject.getString("cash");
						desc[i] = tempJsonObject.getString("desc");
						// The adapter is rebuilt and set on every pass over the full array, so the
						// final state matches building it once. An empty "data" array leaves the
						// spinner hidden.
						task_sp.setVisibility(View.VISIBLE);						adapter = new ArrayAdapter<String>(DeliveryActivity.this, MResource
								.getIdByName(getApplication(), "layout", "simple_spinner_item"), displayItems);
						adapter.setDropDownViewResource(MResource.getIdByName(getApplication(), "layout",
								"simple_spinner_dropdown_item"));
						task_sp.setAdapter(adapter);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		
	}
	
	
	/**
	 * 特殊任务专门
	 */
	private void specialTask() throws UnsupportedEncodingException {
		
		// If the picked file exists it is sent as a multipart upload by HttpMultipartPost.
		// Otherwise the same query is posted through the shared client with no file.
		File file = new File(Upfile);
		if (file.exists()) {
			post = new HttpMultipartPost(
					this,
					Upfile,
					"http://img1.upload.example/app/danbao.php?op=jjxs&uid="+uidString
							+"&username="+DianZGroup.username+"&taskid="+taskIdString+"&desc="+descString+"&ext_1="
							+URLEncoder.encode(Ext_1.getText().toString(), "UTF-8")+"&ext_2="+URLEncoder.encode(Ext_2.getText().toString(), "UTF-8")+"&imei="+core.getIMEI()
							+"&appid="+Core.AppId+"&sign="+Core.getMD5Str(taskIdString+DianZGroup.uid+core.getIMEI()+"YOUR_SIGN_SALT"));
			post.execute();
		} else {
			client.post("http://img1.upload.example/app/danbao.php?op=jjxs&uid="+uidString
					+"&username="+DianZGroup.username+"&taskid="+taskIdString+"&desc="+descString+"&ext_1="
							+URLEncoder.encode(Ext_1.getText().toString(), "UTF-8")+"&ext_2="+URLEncoder.encode(Ext_2.getText().toString(), "UTF-8")+"&imei="+core.getIMEI()
							+"&appid="+Core.AppId+"&sign="+Core.getMD5Str(taskIdString+DianZGroup.uid+core.getIMEI()+"YOUR_SIGN_SALT"), postHandler = new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// Shows the server's "msg" followed by the "jiaogao_success"
								// string; a reply that is not JSON shows nothing.
								Toast.makeText(DeliveryActivity.this,
										jsonObject.getString("msg") + getString(MResource.getIdByName(getApplication(), "string", "jiaogao_success"))
										, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

		}
	}

	/**
	 * 任务提交检验上传
	 * 
	 * @param op
	 */
	private void deliveryTask(String op) {
		// Example: an empty or null "type" extra sends op=reg; a non-empty value is sent
		// unchanged.
		String uploadoOp=op;
		if(Core.isEmpty(op)){
			uploadoOp="reg";
		}
		// Checked before constructing File so a null path never reaches it; a null path and a
		// missing file both show the same long toast.
		if (Upfile==null) {
			Toast.makeText(DeliveryActivity.this, "上传的截图不存在，请重新选择", Toast.LENGTH_LONG).show();
		}else{
			File file = new File(Upfile);
			if (file.exists()) {
				post = new HttpMultipartPost(
						this,
						Upfile,
						"http://img1.upload.example/app/danbao.php?op="+uploadoOp+core.params(DianZGroup.uid, DianZGroup.username)+"&taskid="+taskIdString+"&appid="+Core.AppId+"&sign="+Core.getMD5Str(taskIdString+DianZGroup.uid+core.getIMEI()+"YOUR_SIGN_SALT"));
				post.execute();
			} else {
				Toast.makeText(DeliveryActivity.this, "上传的截图不存在，请重新选择", Toast.LENGTH_LONG).show();
			}
		}
		
	}


 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnIntent) {
		// A resultCode of 0 (cancelled) or an Intent with no data leaves Upfile and the preview
		// unchanged.
		if (resultCode == NONE || imageReturnIntent == null)
			return;
		if (requestCode == PHOTOZOOM) {
			Uri originalUri = imageReturnIntent.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor's lifetime to this activity, so it is not closed here.
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			// 获得用户选择的图片路径所在列的索引值
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			// 最后根据索引值获取图片路径

			ePicTextView.setVisibility(View.GONE);
			Upfile = cursor.getString(column_index);
			// 按屏幕大小取样解码，大图不至于耗尽内存
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(Upfile, opts);
			// Example: a 4000x3000 image on a 1080x1920 screen gives max(4000/1080, 3000/1920) =
			// max(3, 1) = 3. The decoder rounds that down to a power of two, 2. Values of 1 or
			// less decode at full size.
			opts.inSampleSize = Math.max(opts.outWidth / getResources().getDisplayMetrics().widthPixels, opts.outHeight / getResources().getDisplayMetrics().heightPixels);
			opts.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(Upfile, opts);
			userPicImageView.setImageBitmap(bm);
		} else if (requestCode == PHOTORESOULT) {
			// 裁剪结果已写入 picture
			ePicTextView.setVisibility(View.GONE);
			// The crop wrote its output to picture, so the path is taken from that file rather
			// than from the returned Intent.
			Upfile = picture.getPath();
			bm = BitmapFactory.decodeFile(Upfile);
			userPicImageView.setImageBitmap(bm);
		}
		super.onActivityResult(requestCode, resultCode, imageReturnIntent);
	}

	public void startPhotoZoom(Uri uri) {
		// Requests an 80x80 crop of uri written to picture; the result comes back through
		// onActivityResult with PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("output", Uri.fromFile(picture));
		intent.putExtra("crop", "true");

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the last bitmap decoded from a picked or cropped image is held in bm; the one
		// Mytask loads is not recycled here.
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
	}

	/**
	 * 图片异步加载
	 * 
	 * */
	public class Mytask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {

			
			// Each run creates its own client and shuts its connection manager down after the
			// request, whether or not it succeeded.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			Bitmap bitmap = null;
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// Any status other than 200, or an I/O failure, leaves bitmap null, and
				// onPostExecute then clears the image view.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					byte[] datas = EntityUtils.toByteArray(httpEntity);
					bitmap = BitmapFactory.decodeByteArray(datas, 0,
							datas.length);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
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
			// Runs on the main thread, so touching the view here is allowed.
			userPicImageView.setImageBitmap(result);
		}
	}

	/**
	 * 上传进度
	 */
	private class MyUploadTask extends AsyncTask<String, Integer, String> {

		/**
		 * 后台任务结束后在主线程执行，显示结果；上传成功时关闭对话框并提示
		 */
		@Override
		protected void onPostExecute(String result) {
			mTvProgress.setText(result);
			// doInBackground returns either the "upload_success" or the "upload_fail" string, so
			// equality with the success string tells the two outcomes apart.
			if (getString(MResource.getIdByName(getApplication(), "string", "upload_success")).equals(result)) {
				alDialog.dismiss();
				Toast.makeText(DeliveryActivity.this,
						getString(MResource.getIdByName(getApplication(), "string", "upload_success")),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * 这个方法在后台任务开始执行之间调用，在主线程执行 <br>
		 * 该方法在执行耗时操作之前执行，一般可以在这里进行提示框的显示
		 */
		@Override
		protected void onPreExecute() {
			mTvProgress.setText("loading...");
		}

		/**
		 * 这个方法在调用publishProgress之后被调用，在主线程执行<br>
		 * 可以在这里根据进度values[0]来设置进度条进度
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			mPgBar.setProgress(values[0]);
			mTvProgress.setText("loading..." + values[0] + "%");
		}

		/**
		 * 后台任务的执行体,在子任务中执行<br>
		 * 在这个方法里面没法执行和UI有关的操作
		 */
		@Override
		protected String doInBackground(String... params) {
			String filePath = params[0];
			String uploadUrl = params[1];
			try {
				String end = "\r\n";
				String twoHyphens = "--";
				// Every part delimiter below is "--" plus this boundary, which matches the
				// Content-Type header.
				String boundary = "******";

				URL uploadURL = new URL(uploadUrl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) uploadURL
						.openConnection();
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setConnectTimeout(6 * 1000);
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(
						httpURLConnection.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + end);
				// The filename is the text after the last slash, so "/sdcard/a/b.jpg" is sent as
				// "b.jpg".
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ filePath.substring(filePath.lastIndexOf("/") + 1) + "\""
						+ end);
				dos.writeBytes(end);

				// 读取文件
				FileInputStream fis = new FileInputStream(filePath);
				// available() supplies the size used as the divisor for the progress percentage.
				long total = fis.available();
				String totalstr = String.valueOf(total);
				Log.d("文件大小", totalstr);
				byte[] buffer = new byte[8192]; // 8k
				int count = 0;
				// 读取文件
				int length = 0;
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
					length += count;
					// 百分比进度
					int curLength = (int) (((float) length / total) * 100);
					publishProgress(curLength);
				}
				fis.close();
				dos.writeBytes(end);
				// The closing delimiter adds a trailing "--" after the boundary, which ends the
				// multipart body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();
				// Reading the response completes the exchange; only its first line is read, and it
				// is discarded.
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr;
				isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				br.readLine();
				dos.close();
				is.close();
				// Success is reported whenever no exception was thrown, whatever the server
				// returned.
				return getString(MResource.getIdByName(getApplication(), "string", "upload_success"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception during connecting, writing or reading falls through to the failure
			// string.
			return getString(MResource.getIdByName(getApplication(), "string", "upload_fail"));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
