/*
 * Runs the screenshot-upload screens against the backend, with the test answering every
 * activity-for-result they start. Gallery is registered under the media authority, so any image
 * query returns the one-row cursor picked, whose DATA column points at the file shot. setUp writes
 * a 20x30 PNG to shot and sets DianZGroup's uid and username, which every upload carries. pick,
 * pickPhoto and crop play the gallery and the cropper, and submit returns the outcome toast. has
 * then checks the records each upload left in the backend.
 */
package com.solteto.packetsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.solteto.Host;
import com.solteto.backend.Backend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screenshot delivery against the backend stand-in; the test plays the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotDeliveryTest {

	/** The gallery's media provider: every picked image is the file shot. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Only query matters: for any URI it returns the shared picked cursor.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return picked; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * OK is the toast of an accepted upload. SELECT is what submit returns when no local shot has
	 * been picked.
	 */
	static final String OK = "上传成功已收到，等待审核", SELECT = "请先选择本地截图";

	/** The backend's state holds each part (' for "). */
	private static void has(String... parts) {
		String state = Backend.state();
		// Replacing ' with " lets JSON fragments be written in Java strings without escaping. The
		// part itself is the failure message.
		for (String p : parts) assertTrue(p, state.contains(p.replace('\'', '"')));
	}

	static File shot;
	static MatrixCursor picked;

	@Before
	public void setUp() throws Exception {
		Host.device("860000000000042");
		Backend.reset();
		DianZGroup.uid = "10001";
		DianZGroup.username = "user10001";
		Robolectric.setupContentProvider(Gallery.class, "media");
		shot = new File(Environment.getExternalStorageDirectory(), "DCIM/shot.png");
		shot.getParentFile().mkdirs();
		// A 20 px width is what pick expects the shown picture to have.
		shoot(20, 30);
		picked = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		picked.addRow(new Object[] { shot.getPath() });
	}

	/** The picture the gallery gives, w x h. */
	private static void shoot(int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** As the destroyed activity would: a leaked cursor trips the StrictMode policy of other screens. */
	@After
	public void closeGallery() {
		picked.close();
	}

	static <T extends Activity> T open(Class<T> cls, String... extras) {
		Intent i = new Intent();
		// Extras come as key/value pairs. A null value is stored as a null string extra, as the
		// type loop below relies on.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static ImageView pic(Activity a) {
		return a.findViewById(MResource.getIdByName(a, "id", "user_pic"));
	}

	private static int width(ImageView v) {
		// Returns 0 while no bitmap is shown, so waits can poll it.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** Taps the gallery button and answers as the gallery; the shot shows. */
	private static void pick(Activity a) {
		assertEquals(20, picked(a));
	}

	/** The width the picked picture shows at. */
	private static int picked(Activity a) {
		// task_img starts the gallery for a result. The answer is a media URI that Gallery
		// resolves to shot.
		a.findViewById(MResource.getIdByName(a, "id", "task_img")).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		return width(pic(a));
	}

	/** A camera-size photo shows sampled down to about the 320 px screen; then the shot again. */
	private static void pickPhoto(Activity a) throws Exception {
		// A 1600 x 1200 photo must be shown at most 400 px wide; the limit leaves room around the
		// 320 px screen for how the sampling rounds.
		shoot(1600, 1200);
		int w = picked(a);
		assertTrue(w + " px", w > 0 && w <= 400);
		// Restores the 20x30 shot that pick and crop expect.
		shoot(20, 30);
	}

	/** The crop helper's request, answered as the cropper: it wrote the shot to danbao/temp.jpg. */
	private static void crop(Activity a) throws Exception {
		// startPhotoZoom is called by reflection because the two screen classes share no declared
		// type here.
		a.getClass().getMethod("startPhotoZoom", Uri.class).invoke(a, Uri.fromFile(shot));
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		File out = new File(Environment.getExternalStorageDirectory(), "danbao/temp.jpg");
		out.getParentFile().mkdirs();
		// The activity reads the cropper's output from danbao/temp.jpg, so the shot is copied
		// there before RESULT_OK is returned.
		java.nio.file.Files.copy(shot.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
		assertEquals(20, width(pic(a)));
		assertEquals(OK, submit(a));
	}

	/** Taps submit; the toast after the waiting one. */
	private static String submit(Activity a) {
		ShadowToast.reset();
		a.findViewById(MResource.getIdByName(a, "id", "sbt_psw")).performClick();
		// The waiting toast shows first, so the wait is for a later toast.
		Host.waitUntil(() -> ShadowToast.shownToastCount() > 0 && !"正在提交，请稍候…".equals(ShadowToast.getTextOfLatestToast()));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void deliveryShowsTheReferenceAndUploadsThePickedShotUnderItsOp() throws Exception {
		// A null type uploads under op reg, and "play" uploads under op play.
		for (String type : new String[] { null, "play" }) {
			DeliveryActivity a = open(DeliveryActivity.class, "reg_pic", "files/ref.png", "task_id", "1001", "uid", "10001", "type", type);
			// The reference image files/ref.png loads 48 px wide.
			Host.waitUntil(() -> width(pic(a)) == 48);
			// Without a pick, this screen reports a missing file rather than SELECT.
			if (type == null) assertEquals("上传的截图不存在，请重新选择", submit(a));
			pick(a);
			assertEquals(OK, submit(a));
			crop(a);
		}
		// The first upload's size must equal the shot file's length.
		has("{'op':'reg','uid':'10001','taskid':'1001','name':'shot.png','size':" + shot.length(), "{'op':'play'",
				"{'op':'reg','uid':'10001','taskid':'1001','name':'temp.jpg'", "{'op':'play','uid':'10001','taskid':'1001','name':'temp.jpg'");
	}

	private static DeliveryActivity newTask(String id) throws Exception {
		ExTaskActivity ex = open(ExTaskActivity.class, "title", "t", "url", "http://www.taskhost.example/danbao.php?do=x");
		// The button bridge call takes the reference image, the task id and a third value.
		Host.bridge(ex, "webView", "button", "files/ref.png", id, "50");
		DeliveryActivity a = Host.open(Host.nextIntent(ex));
		// Waits for the task's rules to fill the spinner before checking them.
		Host.waitUntil(() -> ((Spinner) a.findViewById(MResource.getIdByName(a, "id", "select_task"))).getCount() > 0);
		return a;
	}

	private static EditText ext(Activity a, int n) {
		return a.findViewById(MResource.getIdByName(a, "id", "ext_" + n));
	}

	@Test
	public void newTaskUploadsWithTheChosenRule() throws Exception {
		DeliveryActivity a = newTask("1001");
		Spinner sp = a.findViewById(MResource.getIdByName(a, "id", "select_task"));
		assertEquals("通过第10关，可获得80微币", sp.getItemAtPosition(1));
		// For this task ext_1 asks for a nickname and ext_2 is hidden.
		assertEquals("游戏昵称", ext(a, 1).getHint());
		assertEquals(View.GONE, ext(a, 2).getVisibility());
		assertEquals(SELECT, submit(a));
		sp.setSelection(1);
		// The text contains & and a space, so the upload must keep it intact.
		ext(a, 1).setText("nick & name");
		// pickPhoto leaves the big photo shown, and pick then makes the shot the last picture
		// picked.
		pickPhoto(a);
		pick(a);
		assertEquals(OK, submit(a));
		has("{'op':'jjxs','uid':'10001','taskid':'1001','name':'shot.png'", "'desc':'\\u901a\\u8fc7\\u7b2c10\\u5173','ext_1':'nick & name'");
	}

	@Test
	public void newTaskWithoutPictureIsAPlainPost() throws Exception {
		DeliveryActivity a = newTask("1002");
		// Task 1002 has no picture. The image is hidden and the upload goes with an empty name.
		assertEquals(View.GONE, pic(a).getVisibility());
		ext(a, 1).setText("13800000000");
		ext(a, 2).setText("a b&c=1");
		assertEquals("已收到，等待审核提交成功", submit(a));
		has("{'op':'jjxs','uid':'10001','taskid':'1002','name':''", "'desc':'\\u6ce8\\u518c\\u8d26\\u53f7','ext_1':'13800000000','ext_2':'a b&c=1'");
	}

	@Test
	public void commentUploadsThePickedShotAndPictureOpensViewer() throws Exception {
		TaskDetailActivity d = open(TaskDetailActivity.class, "pt_id", "1001", "type", "comment", "title", "t");
		// The jiaogao arguments are reference image, task id, platform name and a language value.
		Host.bridge(d, "webView", "jiaogao", "files/ref.png", "1001", "应用宝", "zh");
		TaskComActivity a = Host.open(Host.nextIntent(d));
		Host.waitUntil(() -> width(pic(a)) == 48);
		assertEquals(SELECT, submit(a));
		a.findViewById(MResource.getIdByName(a, "id", "task_img")).setContentDescription(null);
		pickPhoto(a);
		pick(a);
		assertEquals(OK, submit(a));
		has("{'op':'comment','uid':'10001','taskid':'1001','name':'shot.png'", "'ptname':'\\u5e94\\u7528\\u5b9d'");
		crop(a);
		has("{'op':'comment','uid':'10001','taskid':'1001','name':'temp.jpg'");
		// Tapping the picture opens ShowImageActivity on the reference's full URL under the task
		// host.
		pic(a).performClick();
		Intent next = Host.nextIntent(a);
		assertEquals(ShowImageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://www.taskhost.example/files/ref.png", next.getStringExtra("href"));
	}

	/** A touch event of pointers at x0, y0, x1, y1... */
	private static void touch(View v, int action, float... xy) {
		// One pointer per coordinate pair. Pointer ids run 0..n-1, so each pointer's index equals
		// its id.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			(pp[k] = new MotionEvent.PointerProperties()).id = k;
			(pc[k] = new MotionEvent.PointerCoords()).x = xy[2 * k];
			pc[k].y = xy[2 * k + 1];
		}
		// Down and event times are 0. The rest are meta state 0, button state 0, precision 1 and
		// 1, device 0, edge flags 0, source 0 and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] values(ImageView v) {
		// The image matrix is 3x3, read as 9 values in row order.
		float[] f = new float[9];
		v.getImageMatrix().getValues(f);
		return f;
	}

	@Test
	public void viewerLoadsDragsPinchesAndClosesOnTap() {
		ShowImageActivity v = open(ShowImageActivity.class, "href", "http://www.taskhost.example/files/ref.png");
		Dialog loading = (ImageLoadingDialog) ShadowDialog.getLatestDialog();
		ImageView img = v.findViewById(MResource.getIdByName(v, "id", "img"));
		// camera_loading is 48 px wide too: the dismissed dialog tells the image came
		Host.waitUntil(() -> !loading.isShowing());
		assertEquals(48, width(img));
		float[] before = values(img);
		// A drag from (10,10) to (40,50) must shift the translation by exactly 30 and 40.
		touch(img, MotionEvent.ACTION_DOWN, 10, 10);
		touch(img, MotionEvent.ACTION_MOVE, 40, 50);
		touch(img, MotionEvent.ACTION_UP, 40, 50);
		// Idling runs any delayed tap action; a drag must not close the viewer.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!v.isFinishing());
		float[] dragged = values(img);
		assertEquals(before[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], .01f);
		assertEquals(before[Matrix.MTRANS_Y] + 40, dragged[Matrix.MTRANS_Y], .01f);
		touch(img, MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer sits 100 px from the first. Moving the pointers to 75 and 225 makes
		// the gap 150, a scale of 1.5.
		touch(img, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
		touch(img, MotionEvent.ACTION_MOVE, 75, 100, 225, 100);
		touch(img, MotionEvent.ACTION_POINTER_UP, 75, 100, 225, 100);
		assertEquals(dragged[Matrix.MSCALE_X] * 1.5f, values(img)[Matrix.MSCALE_X], .01f);
		// Lifting the last finger after a pinch does not close the viewer either.
		touch(img, MotionEvent.ACTION_UP, 75, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!v.isFinishing());
		// A down and an up at the same spot count as a tap, and after idling the viewer finishes.
		touch(img, MotionEvent.ACTION_DOWN, 10, 10);
		touch(img, MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(v.isFinishing());
	}
}
