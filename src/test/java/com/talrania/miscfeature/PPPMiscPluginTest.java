/*
 * Drives PPPMiscPlugin under Robolectric the way a game script would and checks what comes back to
 * Unity. Most tests call one plug-in method, idle the main looper so the work it posted runs, and
 * then read the last message recorded in UnityPlayer.messages. Where the plug-in starts an
 * activity, the test builds that activity from the started intent, because Robolectric does not
 * launch it, and then plays its result or key presses. The static UnityPlayer.currentActivity and
 * message list are shared by all tests and reset in setUp, so no test sees another test's activity
 * or messages.
 */
package com.talrania.miscfeature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PPPMiscPluginTest {

	private Activity activity;
	private PPPMiscPlugin plugin;

	@Before
	public void setUp() {
		// A fresh, fully set-up activity for each test; its started intents, cache dir and content
		// view are what the tests inspect.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The list is static, so without clearing it, messages from earlier tests would still be
		// found by last().
		UnityPlayer.messages.clear();
		// Fetched after currentActivity is set, so the plug-in works against this test's activity.
		plugin = PPPMiscPlugin.instance();
	}

	/** The param of the last message, checked to be sent to the misc manager as method. */
	private String last(String method) {
		// Idling first runs the work the plug-in posted to the main looper; without it the message
		// may not be recorded yet, and an older one would be read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each entry is {gameObject, method, param}; only the newest is checked, so earlier
		// messages in the same test are ignored.
		String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("PPP_PluginObject_MiscFeatureEventManager", message[0]);
		assertEquals(method, message[1]);
		return message[2];
	}

	/** The proxy built from the intent that the plug-in started, and the intent it started for a result. */
	private PPPProxyActivity proxy() {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent from the queue, so a second call in the same
		// test gets the next started activity, not this one.
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The plug-in only started the proxy, so it is built here from the same intent; setup runs
		// its onCreate, which lets it start its own picker or camera.
		return Robolectric.buildActivity(PPPProxyActivity.class, started).setup().get();
	}

	private void answer(PPPProxyActivity proxy, int resultCode, Intent data) {
		// Takes the intent the proxy started for a result and feeds it back with the given code
		// and data, as if the picker or camera had returned; getNextStartedActivityForResult
		// removes it, so each proxy can be answered only once.
		shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, resultCode, data);
	}

	private File image(File file, int width, int height) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// Writes a blank PNG of the given size; PNG is lossless, so the quality of 100 has no
		// effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private File image(int width, int height) throws Exception {
		// Temp files go under the activity's cache dir, and each call gets a new, unique file
		// name.
		return image(File.createTempFile("source", ".png", activity.getCacheDir()), width, height);
	}

	private BitmapFactory.Options size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, which fills outWidth, outHeight and outMimeType without
		// decoding pixels; decodeFile then returns null, and that is ignored.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	@Test
	public void albumPictureComesBackResized() throws Exception {
		// Source 40x20, target 100x50, both other settings 0: the result is expected to be
		// enlarged to exactly 100x50 and saved as JPEG, though the source is a PNG.
		plugin.promptForPictureFromAlbum(100, 50, 0, 0);
		answer(proxy(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(40, 20))));
		BitmapFactory.Options options = size(last("albumChooserSucceeded"));
		assertEquals(100, options.outWidth);
		assertEquals(50, options.outHeight);
		assertEquals("image/jpeg", options.outMimeType);
	}

	@Test
	public void albumFileThatIsNoImageIsCopiedUnchanged() throws Exception {
		File text = File.createTempFile("notes", ".txt", activity.getCacheDir());
		// Text bytes do not decode as an image; such a file is expected to come back as a copy at
		// a new path, byte for byte, rather than as the picked path itself.
		Files.write(text.toPath(), "not an image".getBytes());
		plugin.promptForPictureFromAlbum(100, 50, 0, 0);
		answer(proxy(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		String path = last("albumChooserSucceeded");
		assertFalse(path.equals(text.getPath()));
		assertArrayEquals(Files.readAllBytes(text.toPath()), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void albumCancelled() {
		plugin.promptForPictureFromAlbum(100, 50, 0, 0);
		// With RESULT_CANCELED and no data, the cancel message carries an empty param.
		answer(proxy(), Activity.RESULT_CANCELED, null);
		assertEquals("", last("albumChooserCancelled"));
	}

	@Test
	public void cameraPhotoComesBackResized() throws Exception {
		plugin.promptToTakePhoto(30, 60, 0, 0);
		PPPProxyActivity proxy = proxy();
		// peek leaves the intent in the queue, so answer() below can still take it.
		Intent camera = shadowOf(proxy).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes a 120x80 PNG to the output path before answering, as the camera app
		// would.
		image(new File(output.getPath()), 120, 80);
		// The data is null because the photo is read from the output path, not from the intent;
		// 120x80 becomes exactly 30x60 with both settings 0, so the ratio is not kept.
		answer(proxy, Activity.RESULT_OK, null);
		BitmapFactory.Options options = size(last("photoChooserSucceeded"));
		assertEquals(30, options.outWidth);
		assertEquals(60, options.outHeight);
	}

	@Test
	public void cameraCancelled() {
		plugin.promptToTakePhoto(30, 60, 0, 0);
		answer(proxy(), Activity.RESULT_CANCELED, null);
		assertEquals("", last("photoChooserCancelled"));
	}

	@Test
	public void videoIsCopiedUnderTheAskedName() throws Exception {
		File recorded = File.createTempFile("recorded", ".mp4", activity.getCacheDir());
		Files.write(recorded.toPath(), new byte[] { 1, 2, 3, 4 });
		plugin.promptToTakeVideo("clip.mp4");
		// The requested "clip.mp4" is expected to be saved as clip.3gp in the cache dir, with the
		// recorded bytes copied there unchanged.
		answer(proxy(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		String path = last("videoRecordingSucceeded");
		assertEquals(new File(activity.getCacheDir(), "clip.3gp").getAbsolutePath(), path);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void videoCancelled() {
		plugin.promptToTakeVideo("clip.mp4");
		answer(proxy(), Activity.RESULT_CANCELED, null);
		assertEquals("", last("videoRecordingCancelled"));
	}

	@Test
	public void videoNameIsForcedTo3gp() {
		// Pairs of requested name and expected file: a name with no extension gets .3gp, any other
		// extension is replaced, and .3gp is kept.
		String[][] names = { { "clip", "clip.3gp" }, { "clip.mp4", "clip.3gp" }, { "movie.3gp", "movie.3gp" } };
		for (String[] name : names) {
			plugin.promptToTakeVideo(name[0]);
			shadowOf(Looper.getMainLooper()).idle();
			// The target path reaches the started activity as its "path" extra; each loop pass
			// consumes its own intent.
			String path = shadowOf(activity).getNextStartedActivity().getStringExtra("path");
			assertEquals(new File(activity.getCacheDir(), name[1]).getAbsolutePath(), path);
		}
	}

	@Test
	public void progressDialogShownThenHidden() {
		plugin.showProgressDialog("Title", "Working");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The same dialog object is checked afterwards, so hiding must dismiss the shown dialog
		// rather than another one.
		plugin.hideProgressDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private AlertDialog alert() {
		// Each call shows a new alert, so each click below is made on a fresh dialog.
		plugin.showAlert("Title", "Message", "Yes", "No");
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertReportsTheButtonClickedOrCancel() {
		// The param reported is the button's text, "Yes" or "No"; cancelling instead reports an
		// empty param under alertCancelled.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Yes", last("alertButtonClicked"));
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("No", last("alertButtonClicked"));
		alert().cancel();
		assertEquals("", last("alertCancelled"));
	}

	@Test
	public void packageNameIsTheManifests() {
		// Robolectric takes the package from the test's manifest, so the plug-in is expected to
		// return the context's package name.
		assertEquals("com.talrania.miscfeature", plugin.getPackageName());
	}

	@Test
	public void shellOpenUrlStartsTheBrowser() {
		plugin.shellOpenUrl("https://example.com/page");
		shadowOf(Looper.getMainLooper()).idle();
		// The browser intent is expected to be ACTION_VIEW with the URL parsed as its data.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/page"), view.getData());
	}

	/** The size of a 200x100 image picked from the album with these settings. */
	private String resized(int width, int height, int direction, int aspect) throws Exception {
		// photoAlbumItemChosen is called directly with the file path, skipping the proxy and the
		// activity result.
		plugin.promptForPictureFromAlbum(width, height, direction, aspect);
		// Every case starts from a 200x100 source, a 2:1 ratio.
		plugin.photoAlbumItemChosen(image(200, 100).getPath());
		BitmapFactory.Options options = size(last("albumChooserSucceeded"));
		return options.outWidth + "x" + options.outHeight;
	}

	@Test
	public void resizeFollowsAspectType() throws Exception {
		// Traced on the 200x100 source with target 100x200: type 0 gives the target exactly; 1 and
		// 3 keep 2:1 and meet the width, giving 100x50; 2 and 4 keep 2:1 and meet the height,
		// giving 400x200.
		assertEquals("100x200", resized(100, 200, 0, 0));
		assertEquals("100x50", resized(100, 200, 0, 1));
		assertEquals("400x200", resized(100, 200, 0, 2));
		assertEquals("100x50", resized(100, 200, 0, 3));
		assertEquals("400x200", resized(100, 200, 0, 4));
	}

	@Test
	public void resizeDirectionLimitKeepsTheOriginalSize() throws Exception {
		// Directions 1 and 2 leave the 200x100 source unchanged when the 100x200 target would
		// shrink one side and grow the other; direction 1 still allows 400x300, where both sides
		// grow, and 2 allows 50x20, where both shrink.
		assertEquals("200x100", resized(100, 200, 1, 0));
		assertEquals("200x100", resized(100, 200, 2, 0));
		assertEquals("400x300", resized(400, 300, 1, 0));
		assertEquals("50x20", resized(50, 20, 2, 0));
	}

	@Test
	public void resizeTreatsZeroAsUnconstrained() throws Exception {
		// Zero sides: target 100x0 gives 100x100, 0x50 with type 3 gives 100x50 from the 2:1
		// ratio, and 0x0 keeps the source's 200x100.
		assertEquals("100x100", resized(100, 0, 0, 0));
		assertEquals("100x50", resized(0, 50, 0, 3));
		assertEquals("200x100", resized(0, 0, 0, 0));
	}

	/** The web view activity built from the intent that the plug-in started. */
	private PPPWebViewActivity started() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails early if the plug-in started anything other than the web view activity.
		assertEquals(PPPWebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PPPWebViewActivity.class, intent).setup().get();
	}

	private WebView webViewOf(Activity webActivity) {
		// setContentView puts the WebView in as the first child of the content frame.
		return (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void pressBack(Activity webActivity) {
		// Both events are needed: Activity starts tracking back on key down and calls
		// onBackPressed only on the matching key up.
		webActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		webActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void showWebViewLoadsTheUrlAndBackCloses() {
		plugin.showWebView("https://example.com/");
		PPPWebViewActivity webActivity = started();
		WebView webView = webViewOf(webActivity);
		assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// showWebView sends no title flag, so the action bar is present; with no history, back
		// finishes the activity.
		assertNotNull(webActivity.getActionBar());
		pressBack(webActivity);
		assertTrue(webActivity.isFinishing());
	}

	@Test
	public void backGoesBackInTheHistoryFirst() {
		plugin.showWebView("https://example.com/");
		PPPWebViewActivity webActivity = started();
		WebView webView = webViewOf(webActivity);
		// Two history entries make canGoBack true, so back calls goBack once instead of finishing.
		shadowOf(webView).pushEntryToHistory("https://example.com/");
		shadowOf(webView).pushEntryToHistory("https://example.com/next");
		pressBack(webActivity);
		assertFalse(webActivity.isFinishing());
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void customWebViewWithoutTitleAndBack() {
		plugin.showCustomWebView("https://example.com/custom", true, true);
		PPPWebViewActivity webActivity = started();
		assertEquals("https://example.com/custom", shadowOf(webViewOf(webActivity)).getLastLoadedUrl());
		// Both flags are true: FEATURE_NO_TITLE leaves no action bar, and back is ignored, so the
		// activity keeps running.
		assertNull(webActivity.getActionBar());
		pressBack(webActivity);
		assertFalse(webActivity.isFinishing());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void inlineWebViewShowSetUrlSetFrameClose() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Under xhdpi the density is 2.0, so the frame is doubled: 10, 20, 100, 50 become margins
		// 20 and 40 and size 200x100.
		plugin.inlineWebViewShow("https://example.com/inline", 10, 20, 100, 50);
		shadowOf(Looper.getMainLooper()).idle();
		// The inline view is expected as a RelativeLayout appended last to the content frame,
		// holding the WebView as its first child.
		RelativeLayout layout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
		WebView webView = (WebView) layout.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		assertEquals("20 40 200 100", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
		assertEquals("https://example.com/inline", shadowOf(webView).getLastLoadedUrl());

		plugin.inlineWebViewSetUrl("https://example.com/other");
		// Doubled, 1, 2, 30, 40 give 2 4 60 80.
		plugin.inlineWebViewSetFrame(1, 2, 30, 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/other", shadowOf(webView).getLastLoadedUrl());
		params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		assertEquals("2 4 60 80", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);

		plugin.inlineWebViewClose();
		shadowOf(Looper.getMainLooper()).idle();
		// Close removes the layout from the content frame.
		assertNull(layout.getParent());
		// After close, setUrl and setFrame are expected to do nothing: the old URL and the width
		// of 60 stay.
		plugin.inlineWebViewSetUrl("https://example.com/closed");
		plugin.inlineWebViewSetFrame(5, 5, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/other", shadowOf(webView).getLastLoadedUrl());
		assertEquals(60, webView.getLayoutParams().width);
	}

	/** Runs the calls on another thread, as the game does, so their UI runnables wait in the queue. */
	private void fromGameThread(Runnable calls) throws Exception {
		Thread game = new Thread(calls);
		game.start();
		// join makes sure every call has posted its work before idle runs it all, in call order.
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inlineWebViewCallsQueuedBeforeTheUiThreadRuns() throws Exception {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int before = content.getChildCount();
		fromGameThread(() -> {
			// Both shows wait in the queue before either runs, yet only one layout is expected to
			// be added.
			plugin.inlineWebViewShow("https://example.com/first", 0, 0, 10, 10);
			plugin.inlineWebViewShow("https://example.com/second", 0, 0, 10, 10);
		});
		assertEquals(before + 1, content.getChildCount());
		fromGameThread(() -> {
			// Close, set calls, then a second close, all queued: the count returns to its old
			// value, so the calls after the first close are expected to be dropped without error.
			plugin.inlineWebViewClose();
			plugin.inlineWebViewSetUrl("https://example.com/closed");
			plugin.inlineWebViewSetFrame(5, 5, 5, 5);
			plugin.inlineWebViewClose();
		});
		assertEquals(before, content.getChildCount());
	}
}
