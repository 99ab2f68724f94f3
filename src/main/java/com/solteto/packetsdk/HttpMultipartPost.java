/*
 * Uploads one file as the form field file in a multipart/form-data POST on a background thread,
 * with a horizontal progress dialog shown meanwhile. onPreExecute creates the dialog.
 * doInBackground streams the file and publishes percent values, which onProgressUpdate applies.
 * onPostExecute closes the dialog and toasts a result built from the reply's status and msg. The
 * url and file come from the constructor, and arguments passed to execute are ignored.
 */
package com.solteto.packetsdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/*
 * 名称，截图上传（multipart/form-data，字段 file），带进度条
 */
public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	private Context context;
	private String filePath;
	private String url;
	private ProgressDialog pd;

	public HttpMultipartPost(Context context, String filePath, String url) {
		this.context = context;
		this.filePath = filePath;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(context.getString(MResource.getIdByName(context,
				"string", "upload_title")));
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected String doInBackground(String... params) {
		String end = "\r\n";
		String boundary = "******";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ new File(filePath).getName() + "\"" + end + end);
			FileInputStream fis = new FileInputStream(filePath);
			// available() serves as the file size, and the max with 1 avoids a division by zero
			// for an empty file.
			long total = Math.max(1, fis.available());
			byte[] buffer = new byte[8192];
			int count, length = 0;
			while ((count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
				length += count;
				// The long math keeps length*100 from overflowing an int; after 4096 of 8192 bytes
				// the progress is 50.
				publishProgress((int) (length * 100L / total));
			}
			fis.close();
			// The closing boundary starts on a new line after the file bytes and ends with --.
			dos.writeBytes(end + "--" + boundary + "--" + end);
			dos.close();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			while ((count = is.read(buffer)) != -1) {
				answer.write(buffer, 0, count);
			}
			is.close();
			// Any failure returns null; new JSONObject(null) then throws in onPostExecute, so the
			// fail text is shown.
			return answer.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pd.setProgress(values[0]);
	}

	// 上传结果：服务器 status 为 1 即成功，附上服务器的 msg
	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();
		String text = context.getString(MResource.getIdByName(context,
				"string", "upload_fail"));
		try {
			JSONObject jo = new JSONObject(result);
			// Compared as text; optString turns a numeric 1 into "1", so it matches too.
			if ("1".equals(jo.optString("status"))) {
				text = context.getString(MResource.getIdByName(context,
						"string", "upload_success"));
			}
			// msg is appended on failure as well; a missing msg adds "".
			text += jo.optString("msg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
