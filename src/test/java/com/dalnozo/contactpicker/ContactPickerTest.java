/*
 * Checks that ContactPicker turns a picked phone entry into one engine call with the contact's
 * name, number, email and a photo file, and that a cancelled or unknown pick reports onError. A
 * fake contacts provider answers each query by its URI path, so the picker's lookups form a chain.
 * The phone row yields raw contact 3, that raw contact yields contact 9, and contact 9 yields the
 * email and the photo URI. The pick helper starts the picker, checks the intent it started and
 * hands back the chosen URI as the system would.
 */
package com.dalnozo.contactpicker;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
	private static final Uri PHOTO = Uri.parse("content://com.android.contacts/contacts/9/photo");

	/**
	 * Rows are built on the caller's projection, so each added row must have as many values as the
	 * picker asks columns for; any other path gets an empty cursor.
	 */
	private static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPath();
			if(path.equals("/data/phones/5"))
				c.addRow(new Object[]{3L, "Ann Lee", "+420555"});
			else if(path.equals("/raw_contacts/3"))
				c.addRow(new Object[]{9L});
			else if(path.equals("/data") && args[0].equals("9"))
				c.addRow(new Object[]{"ann@example.org"});
			else if(path.equals("/contacts/9"))
				c.addRow(new Object[]{PHOTO.toString()});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private HealthActivity pick(int resultCode, Uri chosen) {
		var activity = HealthLauncher.launch().get();
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		// Clearing here means any count taken after a call covers only that one pick.
		EngineLog.clear();
		assertTrue(ContactPicker.pick());
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, i.getType());
		// receiveResult delivers the result to the activity's onActivityResult as the system
		// would.
		shadowOf(activity).receiveResult(i, resultCode, new Intent().setData(chosen));
		return activity;
	}

	@Test
	public void chosenContactReachesEngine() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		var activity = HealthLauncher.launch().get();
		// Opening the photo URI returns this 8 by 8 PNG, which the picker must copy to a file.
		shadowOf(activity.getContentResolver()).registerInputStream(PHOTO, new ByteArrayInputStream(png.toByteArray()));
		pick(Activity.RESULT_OK, Uri.parse("content://com.android.contacts/data/phones/5"));
		String line = EngineLog.find("ContactPicker.onContact(");
		assertTrue(line, line.startsWith("ContactPicker.onContact(Ann Lee, +420555, ann@example.org, /"));
		// Cuts the path between the last ", " and the closing bracket, so "..., /x/p.png)" gives
		// "/x/p.png".
		String file = line.substring(line.lastIndexOf(", ") + 2, line.length() - 1);
		assertEquals(8, BitmapFactory.decodeFile(file).getWidth());
	}

	@Test
	public void nothingChosenReachesOnError() {
		pick(Activity.RESULT_CANCELED, null);
		assertEquals(1, EngineLog.count("ContactPicker.onError()"));
		// Because pick clears the log first, this count sees only the second pick: a phone row the
		// provider lacks also reaches onError.
		pick(Activity.RESULT_OK, Uri.parse("content://com.android.contacts/data/phones/6"));
		assertEquals(1, EngineLog.count("ContactPicker.onError()"));
	}
}
