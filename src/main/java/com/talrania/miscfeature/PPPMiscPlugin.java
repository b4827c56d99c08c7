/*
 * Connects a Unity game to Android camera, video, photo album, dialog and web view features, and
 * reports results back with UnitySendMessage to the "PPP_PluginObject_MiscFeatureEventManager"
 * object. A prompt method stores the resize settings in the shared singleton and starts
 * PPPProxyActivity. The photo result methods later resize the returned image into a fresh JPEG in
 * the cache directory using those stored settings, so the prompt must come before its result. Work
 * that touches views or starts activities is posted with runOnUiThread. The inline web view fields
 * are read on the calling thread and written on the UI thread, so each posted runnable checks them
 * again before use.
 */
package com.talrania.miscfeature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.UUID;

import com.talrania.mmbilling.Unity3DUtils;

public class PPPMiscPlugin {

	/**
	 * Created by the first instance() call and then reused, so resize settings stored by one call
	 * are still there for the next.
	 */
	private static PPPMiscPlugin _instance;
	private static String TAG = "PPPMiscPlugin";

	/**
	 * Clamps negative input to 0, e.g. -5 becomes 0; 0 means no target for this axis in
	 * resizeImageAtPath.
	 */
	private void setDesiredWidth(int val) {
		if (val <= 0)
			_desiredWidth = 0;
		else
			_desiredWidth = val;
	}

	private void setDesiredHeight(int val) {
		if (val <= 0)
			_desiredHeight = 0;
		else
			_desiredHeight = val;
	}

	/**
	 * Target size in pixels, 0 meaning the axis is unset. When both are 0, resizeImageAtPath
	 * overwrites them with the decoded image's size, and that size stays until the next prompt
	 * call.
	 */
	private int _desiredWidth;
	private int _desiredHeight;
	private ResizeDirection _resizeDirection;
	private ResizeAspectType _resizeAspectType;
	/**
	 * Written by promptToTakeVideo and read only by the runnable it posts.
	 */
	private String _desiredFileName;

	public Activity _activity;

	/**
	 * The cast truncates the float density, so 1.5 gives 1 and 2.75 gives 2; the inline web view
	 * uses this factor to turn its coordinates into pixels.
	 */
	public int getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Unity3DUtils.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return (int) metrics.density;
	}

	protected enum ResizeDirection {
		EnlargeOrReduce, EnlargeOnly, ReduceOnly
	}

	protected enum ResizeAspectType {
		Custom, KeepAspect_WidthOnly, KeepAspect_HeightOnly, KeepAspect_WidthOrHeight_Smallest, KeepAspect_WidthOrHeight_Largest
	}

	/**
	 * Defaults used until a prompt call: 512x512, either direction, independent per-axis scaling.
	 */
	public PPPMiscPlugin() {
		setDesiredWidth(512);
		setDesiredHeight(512);
		_resizeDirection = ResizeDirection.EnlargeOrReduce;
		_resizeAspectType = ResizeAspectType.Custom;
		_desiredFileName = "image.jpg";
	}

	public static PPPMiscPlugin instance() {
		if (_instance == null) {
			_instance = new PPPMiscPlugin();
		}
		return _instance;
	}

	/**
	 * A null path is reported as cancelled. Otherwise the image is written to a new cache file
	 * whose path is sent to Unity, and any IOException, including a failed fallback copy, is also
	 * reported as cancelled.
	 */
	public void photoAlbumItemChosen(String path) {
		if (path == null) {
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager", "albumChooserCancelled", "");
		} else {
			Log.i("PPP", "going to resize the file at path: "+path);
			String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
			// A random UUID name means each result gets its own file and an earlier result is
			// never overwritten.
			String destPath = cacheDir+"/"+UUID.randomUUID().toString()+".jpg";
			try {
				resizeImageAtPath(path, destPath);
				Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager",
						"albumChooserSucceeded", destPath);
			} catch (IOException e) {
				Log.i("PPP", "file could not be found to resize it: "+path);
				Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager",
						"albumChooserCancelled", "");
			}
		}
	}

	/**
	 * Same flow as photoAlbumItemChosen, with the photoChooser message names.
	 */
	public void cameraPhotoTaken(String path) {
		if (path == null) {
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager", "photoChooserCancelled", "");
		} else {
			Log.i("PPP", "going to resize the file at path: "+path);
			String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
			String destPath = cacheDir+"/"+UUID.randomUUID().toString()+".jpg";
			try {
				resizeImageAtPath(path, destPath);
				Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager",
						"photoChooserSucceeded", destPath);
			} catch (IOException e) {
				Log.i("PPP", "file could not be found to resize it: "+path);
				Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager",
						"photoChooserCancelled", "");
			}
		}
	}
	
	/**
	 * The video path is passed through as is, with no copy or resizing.
	 */
	public void videoTaken(String path) {
		if (path == null) {
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager", "videoRecordingCancelled", "");
		} else {
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MiscFeatureEventManager",
					"videoRecordingSucceeded", path);
		}
	}

	/**
	 * The settings are stored before the activity starts because the later cameraPhotoTaken call
	 * reads them from the fields.
	 */
	public void promptToTakePhoto(int desiredWidth, int desiredHeight, int resizeDirection, int resizeAspectType)
	{
		setDesiredWidth(desiredWidth);
		setDesiredHeight(desiredHeight);
		setResizeDirection(resizeDirection);
		setResizeAspectType(resizeAspectType);

		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				intent.putExtra("type", "camera");
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}
	
	public void promptToTakeVideo(String outputFileName)
	{
		// Forces a 3gp name. "clip.mp4" has a dot, so its last three characters are replaced,
		// giving "clip.3gp", while "movie" becomes "movie.3gp". A null name throws
		// NullPointerException here.
		if (!outputFileName.endsWith("3gp")) {
			if (outputFileName.contains(".")) {
				outputFileName = outputFileName.substring(0, outputFileName.length()-3) + "3gp";
			} else {
				outputFileName = outputFileName + ".3gp"; 
			}
		}
		_desiredFileName = outputFileName;

		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				intent.putExtra("type", "video");
				String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
				// The recording target is passed to the proxy activity as the "path" extra, inside
				// the cache directory.
				String destPath = cacheDir+"/"+_desiredFileName;
				intent.putExtra("path", destPath);
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}


	public void promptForPictureFromAlbum(int desiredWidth, int desiredHeight, int resizeDirection, int resizeAspectType) {
		setDesiredWidth(desiredWidth);
		setDesiredHeight(desiredHeight);
		setResizeDirection(resizeDirection);
		setResizeAspectType(resizeAspectType);

		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				intent.putExtra("type", "album");
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * 1 maps to EnlargeOnly and 2 to ReduceOnly; 0 and any other value fall back to
	 * EnlargeOrReduce.
	 */
	private void setResizeDirection(int direction) {
		switch (direction) {
		case 1:
			_resizeDirection = ResizeDirection.EnlargeOnly;
			break;
		case 2:
			_resizeDirection = ResizeDirection.ReduceOnly;
			break;
		default:
			_resizeDirection = ResizeDirection.EnlargeOrReduce;
			break;
		}
	}

	/**
	 * 1 through 4 map to the keep-aspect modes; 0 and any unknown value fall back to Custom.
	 */
	private void setResizeAspectType(int type) {
		switch (type) {
		case 1:
			_resizeAspectType = ResizeAspectType.KeepAspect_WidthOnly;
			break;
		case 2:
			_resizeAspectType = ResizeAspectType.KeepAspect_HeightOnly;
			break;
		case 3:
			_resizeAspectType = ResizeAspectType.KeepAspect_WidthOrHeight_Smallest;
			break;
		case 4:
			_resizeAspectType = ResizeAspectType.KeepAspect_WidthOrHeight_Largest;
			break;
		default:
			_resizeAspectType = ResizeAspectType.Custom;
			break;
		}
	}

	/**
	 * Creates the destination if it is missing; opening the FileOutputStream empties an existing
	 * one before the copy.
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();

			long count = 0;
			long size = source.size();
			// transferFrom may move fewer bytes than asked, so the loop repeats from the running
			// offset until size is reached. For an empty source, one call returns 0 and the loop
			// ends.
			while ((count += destination.transferFrom(source, count, size
					- count)) < size)
				;
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	private void resizeImageAtPath(String sourcePath, String destPath)
			throws IOException {
		Bitmap bitmapOrg = BitmapFactory.decodeFile(sourcePath);
		Log.i("PPP", "found image: "+bitmapOrg);
		// A file BitmapFactory can't decode is copied as is. A copy failure is rethrown as
		// FileNotFoundException, an IOException, so the callers report it as cancelled.
		if (bitmapOrg == null) {
			// not decodable as an image: copy the file unchanged instead
			File source = new File(sourcePath);
			File dest = new File(destPath);
			try {
				copyFile(source, dest);
			} catch (IOException e) {
				Log.e("PPP", "failed to perform fallback copy of file: "+e.getMessage());
				throw new FileNotFoundException();
			}
			return;
		}
		Log.i("PPP", "resizing image at path: "+sourcePath);
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		// With no target on either axis, both scales come out as 1.0 below.
		if (_desiredWidth == 0 && _desiredHeight == 0) {
			_desiredWidth = width;
			_desiredHeight = height;
		}

		// calculate the scale
		float scaleWidth = ((float) _desiredWidth) / width;
		float scaleHeight = ((float) _desiredHeight) / height;

		// Example with a 2000x1000 image and a 500x500 target, where scaleWidth=0.25 and
		// scaleHeight=0.5: WidthOnly and Smallest give 500x250, HeightOnly and Largest give
		// 1000x500, and Custom gives 500x500 with the aspect changed.
		if (_resizeAspectType == ResizeAspectType.KeepAspect_WidthOnly) {
			scaleHeight = scaleWidth = (_desiredWidth == 0) ? 1 : scaleWidth;
		} else if (_resizeAspectType == ResizeAspectType.KeepAspect_HeightOnly) {
			scaleHeight = scaleWidth = (_desiredHeight == 0) ? 1 : scaleHeight;
		} else if (_resizeAspectType == ResizeAspectType.KeepAspect_WidthOrHeight_Smallest) {
			// An axis with a target of 0 has scale 0, which always counts as smaller, so the other
			// axis's scale is used instead.
			if (scaleWidth < scaleHeight) {
				scaleHeight = scaleWidth = (_desiredWidth != 0) ? scaleWidth : scaleHeight;
			} else {
				scaleHeight = scaleWidth = (_desiredHeight != 0) ? scaleHeight : scaleWidth;
			}
		} else if (_resizeAspectType == ResizeAspectType.KeepAspect_WidthOrHeight_Largest) {
			// No zero check is needed here: a 0 scale from an unset axis is never the larger one,
			// because the both-zero case was replaced above.
			if (scaleWidth > scaleHeight) {
				scaleHeight = scaleWidth;
			} else {
				scaleWidth = scaleHeight;
			}
		} else {
			// A 0 target keeps that dimension at its original size.
			scaleWidth = (_desiredWidth == 0) ? 1 : scaleWidth;
			scaleHeight = (_desiredHeight == 0) ? 1 : scaleHeight;
		}

		// If either axis breaks the direction rule, both scales reset to 1 and the image keeps its
		// original size rather than scaling one axis. For example, EnlargeOnly with scales 2 and
		// 0.5 gives 1 and 1.
		if (_resizeDirection == ResizeDirection.EnlargeOnly) {
			if (scaleWidth < 1 || scaleHeight < 1) {
				scaleHeight = scaleWidth = 1;
			}
		} else if (_resizeDirection == ResizeDirection.ReduceOnly) {
			if (scaleWidth > 1 || scaleHeight > 1) {
				scaleHeight = scaleWidth = 1;
			}
		}

		Log.i("PPP", "Resizing from "+width+"x"+height+" to "+Math.round(width * scaleWidth)+"x"+Math.round(height*scaleHeight));
		Log.i("PPP", "Resizing begin...");
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// The matrix scales the whole source bitmap, and filter=true smooths it; output size is
		// width*scaleWidth by height*scaleHeight.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
				height, matrix, true);

		FileOutputStream out = new FileOutputStream(destPath);
		// The output is always JPEG at quality 70, matching the .jpg names the callers choose.
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		out.close();

		Log.i("PPP", "Resizing end...");
	}

	/**
	 * Holds at most one progress dialog and is only touched inside UI-thread runnables.
	 */
	private ProgressDialog _dialog;
	public void showProgressDialog(final String title, final String message) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismisses any earlier dialog so repeated calls replace it instead of stacking.
				if (_dialog != null) {
					_dialog.dismiss();
					_dialog = null;
				}				
				
				_dialog = ProgressDialog.show(Unity3DUtils.getActivity(), title, message, true);
			}
		});
	}

	/**
	 * Does nothing when no dialog is showing.
	 */
	public void hideProgressDialog() {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_dialog != null) {
					_dialog.dismiss();
					_dialog = null;
				}				
			}
		});
	}

	public void showAlert(final String alertTitle, final String alertMessage,
			final String btn1, final String btn2) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each button sends its own label as the message argument, so Unity tells the
				// buttons apart by text. setCancelable(false) keeps the back key from dismissing
				// the dialog.
				new AlertDialog.Builder(Unity3DUtils.getActivity())
						.setTitle(alertTitle)
						.setMessage(alertMessage)
						.setPositiveButton(btn1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Unity3DUtils
												.UnitySendMessage(
														"PPP_PluginObject_MiscFeatureEventManager",
														"alertButtonClicked",
														btn1);
									}
								})
						.setNegativeButton(btn2,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Unity3DUtils
												.UnitySendMessage(
														"PPP_PluginObject_MiscFeatureEventManager",
														"alertButtonClicked",
														btn2);
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										Unity3DUtils
												.UnitySendMessage(
														"PPP_PluginObject_MiscFeatureEventManager",
														"alertCancelled", "");
									}
								}).setCancelable(false).show();
			}
		});
	}

	/**
	 * Opens PPPWebViewActivity full screen with only the "url" extra.
	 */
	public void showWebView(final String url) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Unity3DUtils.getActivity(),
							PPPWebViewActivity.class);
				intent.putExtra("url", url);
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Same as showWebView, plus the two boolean flags as extras.
	 */
	public void showCustomWebView(final String url, final boolean disableTitle,
			final boolean disableBackButton) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Unity3DUtils.getActivity(),
						PPPWebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("disableBackButton", disableBackButton);
				intent.putExtra("disableTitle", disableTitle);
				Unity3DUtils.getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * The one tracked inline web view and its full-screen wrapper. The show runnable sets them,
	 * the close runnable clears them, and the other inline methods skip their work while they are
	 * null.
	 */
	private WebView _webView;
	private RelativeLayout _webViewLayout;

	public void inlineWebViewShow(final String url, final int x, final int y,
			final int width, final int height) {
		// Any existing inline web view is removed first, so only one is tracked in _webView and
		// _webViewLayout at a time. One that a queued show created after this check is removed
		// when this show runs.
		if (_webViewLayout != null) {
			inlineWebViewClose();
		}

		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Detaches a leftover layout from the content view; the fields are overwritten
				// just below.
				if (_webViewLayout != null) {
					((ViewGroup) _webViewLayout.getParent()).removeView(_webViewLayout);
				}
				// create new layout and webview, add webview to layout
				int density = getScreenDensity();
				// Sizes and margins are density units times the integer density. With x=10 and
				// width=300 at density 2, the margin is 20 px and the width 600 px.
				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(width * density, height * density);
				viewParams.leftMargin = x * density;
				viewParams.topMargin = y * density;

				_webView = PPPWebViewActivity
						.createWebView(Unity3DUtils.getActivity());
				_webView.setWebViewClient(new WebViewClient());
				// The wrapper fills the whole screen, and the web view sits inside it at the
				// margins given.
				_webViewLayout = new RelativeLayout(Unity3DUtils.getActivity());
				_webView.setLayoutParams(viewParams);
				_webViewLayout.addView(_webView, viewParams);
				// addContentView puts the wrapper on top of the activity's existing content.
				Unity3DUtils.getActivity().addContentView(_webViewLayout,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
				_webView.loadUrl(url);
				Log.i("PPP", "webview is created and in the view hierarchy");
			}
		});
	}

	public void inlineWebViewClose() {
		// Nothing is posted when no inline view is tracked.
		if (_webViewLayout != null) {
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A close queued twice finds the fields already cleared by the first.
					if (_webViewLayout == null) {
						return;
					}
					_webViewLayout.removeAllViews();
					FrameLayout parentView = (FrameLayout) _webViewLayout.getParent();
					// A null parent means the layout is already detached, so only the fields are
					// cleared.
					if (parentView != null) {
						parentView.removeView(_webViewLayout);
					}

					_webViewLayout.removeAllViews();
					_webViewLayout = null;
					_webView = null;
				}
			});
		}
	}

	public void inlineWebViewSetUrl(final String url) {
		// The outer check skips posting when there is no view; the inner one covers a close that
		// ran in between.
		if (_webView != null) {
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A close queued before this call may have cleared the field.
					if (_webView == null) {
						return;
					}
					Log.i("PPP", "webview url changing to: " + url);
					_webView.loadUrl(url);
				}
			});
		}
	}

	public void inlineWebViewSetFrame(final int x, final int y, final int width,
			final int height) {
		if (_webView != null) {
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_webView == null) {
						return;
					}
					int density = getScreenDensity();
					// Updates the web view's existing RelativeLayout params in place, with the
					// same density conversion as inlineWebViewShow.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _webView
							.getLayoutParams();
					params.leftMargin = x * density;
					params.topMargin = y * density;
					params.width = width * density;
					params.height = height * density;
					_webView.setLayoutParams(params);
				}
			});
		}
	}

	// determine package + bundle id
	public String getPackageName() {
		Log.d(TAG, "fn getBundleID");
		// Returns the application package name.
		return Unity3DUtils.getActivity().getApplicationContext().getPackageName();
	}

	public void shellOpenUrl(final String url) {
		Log.d(TAG,"fn shellOpenUrl");
		Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try{
					// ACTION_VIEW lets the system choose an app for the URL. Failures are only
					// logged and nothing is sent back to Unity.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					Unity3DUtils.getActivity().startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					Log.d(TAG, "Failed to create the Action View intent.");
				}
				catch (Exception e) {
					Log.d(TAG,"Failed to open url.");
				}
			}
		});
	}
}
