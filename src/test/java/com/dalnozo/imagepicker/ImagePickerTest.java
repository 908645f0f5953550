/*
 * Checks ImagePicker's gallery and camera flows end to end: permission requests, the pick or
 * capture activity, optional cropping, and the engine calls onFileName, onThumbnail and onError. A
 * fake media store maps entry n to the cache file n.jpg, or to a web URL when web is set. Each
 * test photo is a 60 by 40 JPEG with an EXIF orientation. Helpers answer the permission request,
 * check which activity started and with which request code, hand back a pick, and run the real
 * crop activity on the picker's intent, checking for a 40 by 30 result. A width and height of 0
 * mean no crop, so onFileName then reports the picked file itself.
 */
package com.dalnozo.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.*;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
	/**
	 * Permission results as the platform reports them: 0 for granted, -1 for denied.
	 */
	private static final int G = 0, D = -1;
	private HealthActivity activity;
	/**
	 * These are static so the static provider and helper can read them; setUp resets both for each
	 * test.
	 */
	private static File dir;
	private static String web;

	/** The media store: entry n is the file n.jpg. */
	private static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Entry 0 gives a cursor with no row and no path column, for the error case.
			if(uri.getLastPathSegment().equals("0"))
				return new MatrixCursor(new String[]{"_id"});
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[]{web != null ? web : file(uri).getPath()});
			return c;
		}

		/**
		 * Every insert yields entry 1, so a file made through the store is 1.jpg in the cache
		 * folder.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static File file(Uri uri) {
		return new File(dir, uri.getLastPathSegment() + ".jpg");
	}

	@Before
	public void setUp() {
		activity = HealthLauncher.launch().get();
		dir = activity.getCacheDir();
		web = null;
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());
		ImagePicker.setListener(77L);
		((Map<?, ?>)ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		EngineLog.clear();
	}

	/**
	 * Writes a 60 by 40 JPEG to the entry's file and then sets its EXIF orientation, such as 1 for
	 * upright or ORIENTATION_ROTATE_90 for a turned photo.
	 */
	private Uri photo(String strId, int orientation) throws Exception {
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strId);
		File f = file(uri);
		try(FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// A supplier gives a fresh stream on each open, so the picker can read the same photo more
		// than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try { return new FileInputStream(f); } catch(IOException e) { throw new UncheckedIOException(e); }
		});
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return uri;
	}

	/** Answers the permission request as the system does. */
	private void permissions(int nCode, int... results) {
		String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(nCode, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Only a granted first result grants the permissions in the app; the results array still
		// reaches the activity as given.
		if(results[0] == G)
			shadowOf(activity.getApplication()).grantPermissions(perms);
		// This is the internal result through which the platform delivers a permission answer to
		// the activity.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", nCode, RESULT_OK,
			new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	private Intent started(String strAction, int nCode) {
		var r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(strAction, r.intent.getAction());
		assertEquals(nCode, r.requestCode);
		return r.intent;
	}

	private void pick(Uri uri) {
		// A null URI stands for a cancelled pick and is sent as RESULT_CANCELED.
		shadowOf(activity).receiveResult(started(Intent.ACTION_PICK, 5100), uri == null ? RESULT_CANCELED : RESULT_OK, new Intent().setData(uri));
	}

	private void crop() {
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Runs the real crop activity on the picker's intent and passes its result code and intent
		// back.
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class, i).create().get();
		shadowOf(activity).receiveResult(i, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertEquals("ImagePicker.onThumbnail(77, android.graphics.Bitmap)", EngineLog.find("ImagePicker.onThumbnail("));
		String line = EngineLog.find("ImagePicker.onFileName(77, ");
		// The prefix "ImagePicker.onFileName(77, " is 27 characters, so this takes the path up to
		// the closing bracket.
		Bitmap b = BitmapFactory.decodeFile(line.substring(27, line.length() - 1));
		assertEquals(40, b.getWidth());
		assertEquals(30, b.getHeight());
	}

	@Test
	public void galleryAfterStoragePermission() throws Exception {
		// Without storage permission the call asks for it and returns false; the grant then goes
		// on to the pick.
		assertFalse(ImagePicker.getGalleryImage(0, 0));
		permissions(5202, G);
		Uri uri = photo("7", 1);
		pick(uri);
		// With no size given, the reported file is the store's own file for entry 7.
		assertEquals("ImagePicker.onFileName(77, " + file(uri).getPath() + ")", EngineLog.find("ImagePicker.onFileName("));
		EngineLog.clear();
		// The permission is now held, so the call starts the pick at once and returns true.
		assertTrue(ImagePicker.getGalleryImage(40, 30));
		pick(uri);
		crop();

		// a picture on the web is written to the file reported or cropped
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> { x.sendResponseHeaders(200, 0); Files.copy(file(uri).toPath(), x.getResponseBody()); x.close(); });
		server.start();
		// The store now reports a web address as the path, so the picker must download the
		// picture.
		web = "http://127.0.0.1:" + server.getAddress().getPort() + "/7.jpg";
		// Runs the download task at once on this thread; idling the looper below then delivers its
		// result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		EngineLog.clear();
		ImagePicker.getGalleryImage(0, 0);
		pick(uri);
		ShadowLooper.idleMainLooper();
		String line = EngineLog.find("ImagePicker.onFileName(77, ");
		// A width of 60 shows the download was stored uncropped.
		assertEquals(60, BitmapFactory.decodeFile(line.substring(27, line.length() - 1)).getWidth());
		EngineLog.clear();
		ImagePicker.getGalleryImage(40, 30);
		pick(uri);
		ShadowLooper.idleMainLooper();
		crop();
		server.stop(0);
	}

	@Test
	public void cameraPhotoIsTurnedAndCropped() throws Exception {
		// This returns true even though permissions are asked first; two permissions are then
		// answered.
		assertTrue(ImagePicker.getCameraImage(40, 30));
		permissions(5203, G, G);
		Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE, 5101);
		// The photo is written to the file the capture's output URI maps to, turned 90 degrees in
		// its EXIF data.
		photo(((Uri)camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(), ExifInterface.ORIENTATION_ROTATE_90);
		// A capture result carries no data, so the picker must use the output URI it chose.
		shadowOf(activity).receiveResult(camera, RESULT_OK, null);
		crop();
		// getBitmap gives a blank picture here
		assertNotNull(EngineLog.find("Bitmap rotation = 90"));
		// Android 11 keeps medmTemp at the storage root only for a legacy-storage app of target 29
		assertTrue(activity.getApplicationInfo().targetSdkVersion == 29 && activity.getApplicationInfo().hasRequestedLegacyExternalStorage());
	}

	@Test
	public void refusalsAndCancelsReachOnError() throws Exception {
		ImagePicker.getGalleryImage(0, 0);
		permissions(5202, D);
		ImagePicker.getCameraImage(40, 30);
		permissions(5203, G, D);
		// A refused storage request and a camera request with one refusal each report error 3.
		assertEquals(2, EngineLog.count("ImagePicker.onError(77, 3)"));

		ImagePicker.getGalleryImage(40, 30);
		pick(null);
		// A cancelled pick reports error 0.
		assertEquals(1, EngineLog.count("ImagePicker.onError(77, 0)"));
		ImagePicker.getGalleryImage(40, 30);
		pick(photo("9", 1));
		// Cancelling the crop after a good pick reports error 2.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
		assertEquals(1, EngineLog.count("ImagePicker.onError(77, 2)"));
		// no cursor, or no row and no path column: a pick error
		ImagePicker.getGalleryImage(0, 0);
		pick(Uri.parse("content://none/1"));
		ImagePicker.getGalleryImage(0, 0);
		pick(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "0"));
		assertEquals(2, EngineLog.count("ImagePicker.onError(77, 1)"));
		// None of the failed cases handed the engine a file.
		assertNull(EngineLog.find("ImagePicker.onFileName("));
	}
}
