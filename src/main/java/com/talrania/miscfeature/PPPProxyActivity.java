/*
 * Runs as a short-lived activity that starts the image picker, the camera or video capture,
 * depending on the "type" extra. When the result comes back, it turns it into a file path and
 * reports that path to PPPMiscPlugin.instance(), or reports null on cancel or failure. It then
 * finishes. onCreate and onActivityResult are separate calls, so the chosen type and the video
 * destination are kept in static fields between them. For the camera, the photo is written to a
 * fixed temp file, copied into the MediaStore, and the temp file is deleted before the stored path
 * is reported.
 */
package com.talrania.miscfeature;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PPPProxyActivity extends Activity {
	
	public static final String PROXY_CAMERA = "camera";
	public static final String PROXY_ALBUM = "album";
	public static final String PROXY_VIDEO = "video";

	/**
	 * Request codes tell onActivityResult which of the three launched activities is returning.
	 */
	private final int RESULT_CAMERA = 111;
	private final int RESULT_ALBUM = 222;
	private final int RESULT_VIDEO = 333;
	
	private static String _type;
	private static String _destinationFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires extras with a "type" entry, otherwise this throws. A type matching none of the
		// three constants starts nothing, so no result ever arrives and finish is never called.
		_type = this.getIntent().getExtras().getString("type");
		Log.i("PPP-Proxy", "PPPProxyActivity received action: " + _type);
		if (_type.equals(PROXY_ALBUM)) {
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(i, "Select Picture"), RESULT_ALBUM);
		} else if (_type.equals(PROXY_CAMERA)){
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to this path through EXTRA_OUTPUT. The name never
			// changes, so each capture overwrites the previous one.
			String fileName = getCameraTempFilePath();
			Log.i("PPP-Proxy", "Camera temp file path is set to:" + fileName);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
			startActivityForResult(takePictureIntent, RESULT_CAMERA);
		} else if (_type.equals(PROXY_VIDEO)) {
			// The destination is read only for video; handleVideo later copies the recording into
			// it.
			_destinationFilePath = this.getIntent().getExtras().getString("path");
			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			startActivityForResult(takeVideoIntent, RESULT_VIDEO);
		}
	}
	
	/**
	 * Hook for subclasses: returning false makes handleCamera report the raw temp path without
	 * inserting it into the MediaStore.
	 */
	protected boolean storeToMediaLibraryBeforeResize() {
		return true;
	}
	
	private String getCameraTempFilePath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/PPPTempCameraCapture.jpg";
	}

	/**
	 * Looks up the DATA column of the first row the content resolver returns for the URI. Returns
	 * null for a null URI or a null cursor, but an empty cursor or a provider without that column
	 * makes it throw.
	 */
	public String getPath(Uri uri) {
		String result = null;
		if (uri != null) {
	        String[] proj = { MediaStore.Images.Media.DATA };
	        Cursor cursor = managedQuery(uri, proj, null, null, null);
	        if (cursor != null) {
		        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
		        result = cursor.getString(column_index);
			}
		}
        return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handler's exceptions are caught here and turned into a null callback, so any of the
		// three request codes always produces exactly one report before finish.
		super.onActivityResult(requestCode, resultCode, data);
		if ( requestCode == RESULT_ALBUM ) {
			try{
				Log.i("PPP-Proxy", "processing ALBUM result");
				handleAlbum(resultCode, data);
			}
			catch(Exception e) {
				Log.e("PPP-Proxy", "fatal error retrieving image: " + e.getMessage());
				PPPMiscPlugin.instance().photoAlbumItemChosen(null);
			}
		}else if ( requestCode == RESULT_CAMERA ) {
			try {
				Log.i("PPP-Proxy", "processing CAMERA result");
				handleCamera(resultCode, data);
			}
			catch(Exception e) {
				Log.e("PPP-Proxy", "fatal error retrieving image: " + e.getMessage());
				PPPMiscPlugin.instance().cameraPhotoTaken(null);
			}
		} else if ( requestCode == RESULT_VIDEO ) {
			try{
				Log.i("PPP-Proxy", "processing VIDEO result");
				handleVideo(resultCode, data);
			}
			catch(Exception e) {
				Log.e("PPP-Proxy", "fatal error retrieving image: " + e.getMessage());
				PPPMiscPlugin.instance().videoTaken(null);
			}
		}
		this.finish();
	}
	
	private void handleCamera(int resultCode, Intent data){
		Log.i("PPP-Proxy", "camera completed. going to try to find the image after checking result");
		if (resultCode == Activity.RESULT_OK){
			Log.i("PPP-Proxy", "handleCamera resultCode = RESULT_OK.");
			
			Uri imageUri = null;
			// Some camera apps return no data when EXTRA_OUTPUT was given, so a missing URI falls
			// back to the temp path chosen in onCreate.
			if(data != null){
				imageUri = data.getData();
			}
			String resultImagePath = null;
			if(imageUri == null){
				Log.i("PPP-Proxy", "Camera intent data is null,use pre-generated image storage path.");
				resultImagePath = getCameraTempFilePath();
			}else{
				resultImagePath = imageUri.getPath();
				Log.i("PPP-Proxy", "Camera temp result file is:" + resultImagePath);
			}
				
			if(storeToMediaLibraryBeforeResize())
			{
				// broken phones return null imageUri request it directly through file path
				File fi = new File(resultImagePath);
				try {
					// insertImage copies the file into the MediaStore and returns a content URI
					// string. If it returns null, Uri.parse throws and the generic catch below
					// sends control on to the fallback.
					String result = MediaStore.Images.Media.insertImage(getContentResolver(), fi.getAbsolutePath(), null, null);
					// The temp file is removed once copied, so the callback path points at the
					// MediaStore copy instead.
					if(!fi.delete()){
						Log.i("PPP-Proxy", "Warning!Failed to delete camera temp file!");
					}
					Uri uri = Uri.parse(result);
					if(uri != null)
					{
						// once its been stored, getPath returns the path we need to send to Unity on the callback
						Log.i("PPP-Proxy", "Camera temp file is stored to(getPath):" + getPath(uri));
						PPPMiscPlugin.instance().cameraPhotoTaken(getPath(uri));
						return;
					}
					else
						Log.i("PPP-Proxy", "uri is null. could not insert image into MediaStore");
				}
				catch(FileNotFoundException e) {
					Log.i("PPP-Proxy", "camera failed to write image to disk location: " + fi.getAbsolutePath());
				} catch (Exception e) {
					Log.e("PPP-Proxy", "error saving image to media store: " + e.getMessage());
					Log.e("PPP-Proxy", "absolute path of file is: " + fi.getAbsolutePath());
				}
				
				// Reached when the insert fails. The intent's own URI may be null here, in which
				// case getPath returns null and the callback gets null.
				try {
					Log.i("PPP-Proxy", "last ditch check for buggy devices. direct uri get returns: " + imageUri);
					PPPMiscPlugin.instance().cameraPhotoTaken(getPath(imageUri));
				} catch (Exception e) {
					Log.e("PPP-Proxy", "last ditch effor for naughty devices failed: " + e.getMessage());
					PPPMiscPlugin.instance().cameraPhotoTaken(null);
				}
			}
			else
			{
				PPPMiscPlugin.instance().cameraPhotoTaken(resultImagePath);
			}
			
		}else{
			Log.i("PPP-Proxy", "camera failed. resultCode: " + resultCode);
			PPPMiscPlugin.instance().cameraPhotoTaken(null);
			// On cancel or failure the temp file is only checked for existence and logged, never
			// deleted.
			String resultImagePath = getCameraTempFilePath();
			File f = new File(resultImagePath);
			Log.i("PPP-Proxy", "does the file somehow exist anyway?: " + f.exists());
		}
		
	}
	
	private void handleAlbum(int resultCode, Intent data){
		if (resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			Log.i("PPP-Proxy", "gettng Intends extra data. imageUri: " + imageUri);
			
			//OI FILE Manager
			String fileManagerPath = imageUri.getPath();
			//MEDIA GALLERY
	        String selectedImagePath = getPath(imageUri);
	        Log.i("PPP-Proxy", "selectedImagePath: " + selectedImagePath);
	        Log.i("PPP-Proxy", "fileManagerPath: " + fileManagerPath);
	        
			if(selectedImagePath!=null){
				PPPMiscPlugin.instance().photoAlbumItemChosen(selectedImagePath);
			}else if(fileManagerPath != null){
				PPPMiscPlugin.instance().photoAlbumItemChosen(fileManagerPath);
			}else{
				PPPMiscPlugin.instance().photoAlbumItemChosen(null);
			}
	        
		}else{
			PPPMiscPlugin.instance().photoAlbumItemChosen(null);
		}
	}
	
	private void handleVideo(int resultCode, Intent data){
		if (resultCode == Activity.RESULT_OK) {
			// copy the captured video from its content uri to the destination file
			File tmpFile = new File(_destinationFilePath);
			// Copies the captured video from its content URI into _destinationFilePath in
			// 1024-byte chunks. The path is reported only after the whole copy succeeds. A null
			// intent or URI throws outside the IOException catch and is reported as null by
			// onActivityResult.
			try (AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
					FileInputStream fis = videoAsset.createInputStream();
					FileOutputStream fos = new FileOutputStream(tmpFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = fis.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				fis.close();
				fos.close();
				Log.i("PPP", "wrote file to: " + _destinationFilePath);
				PPPMiscPlugin.instance().videoTaken(_destinationFilePath);
			} catch (IOException ioe) {
				Log.i("PPP-Proxy", "error saving video: " + ioe.getMessage());
				PPPMiscPlugin.instance().videoTaken(null);
			}
		} else {
			PPPMiscPlugin.instance().videoTaken(null);
		}
	}
	
}
