/*
 * Launches the system contact picker limited to phone entries and turns the chosen entry into a
 * name, number, first email and saved avatar file. init must store the activity first; pick starts
 * the picker, and the host activity must pass its results to onActivityResult. That method reads
 * the picked phone row, maps its raw contact to the aggregate contact id, uses that id for the
 * email and photo lookups, and reports the outcome through one of two native callbacks.
 */
package com.dalnozo.contactpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.dalnozo.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ContactPicker {
	/**
	 * Shared by all methods; while null, pick returns false and onActivityResult ignores every
	 * result.
	 */
	private static Activity m_activity;
	/**
	 * Tags the picker request so results from the host activity's other requests are skipped.
	 */
	private static final int REQUEST_CODE = 4100;

	public static void init(Activity activity) {
		m_activity = activity;
	}

	public static boolean pick() {
		if (m_activity == null) return false;
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// Filtering to phone items makes the picker return a phone data row, so the query below
		// can read its raw contact id and number.
		i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		m_activity.startActivityForResult(i, REQUEST_CODE);
		return true;
	}

	public static void onActivityResult(int request_code, int result_code, Intent data) {
		if (m_activity == null) return;
		if (request_code != REQUEST_CODE) return;

		Logger.str("ContactPicker.onActivityResult: " + result_code);

		if (result_code == Activity.RESULT_OK) {
			ContentResolver cont = null;
			Cursor cur = null;
			Cursor raw_cur = null;
			Cursor email_cur = null;
			Cursor photo_cur = null;
			String photo_file = "";
			String name = "";
			String email = "";
			String phone = "";
			long raw_contact_id = 0;
			long contact_id = 0;
			try {
				cont = m_activity.getContentResolver();
				// Column order fixes the indexes read below: 0 raw contact id, 1 display name, 2
				// number.
				cur = cont.query(data.getData(), new String[]{
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER
				}, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					name = cur.getString(1);
					phone = cur.getString(2);

					raw_contact_id = cur.getLong(0);
					// The phone row only gives the raw contact; the email and photo lookups need
					// the aggregate contact id stored on it.
					raw_cur = cont.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw_contact_id), new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
					if (raw_cur != null && raw_cur.moveToFirst()) {
						contact_id = raw_cur.getLong(0);
					}
				}
			} catch (Exception ex) {
			} finally {
				if (cur != null && !cur.isClosed()) cur.close();
				if (raw_cur != null && !raw_cur.isClosed()) raw_cur.close();
			}

			// Each lookup has its own try block, so a failed email or photo step keeps the fields
			// already read.
			try {
				// получаем email
				email_cur = cont.query(ContactsContract.Data.CONTENT_URI, new String[]{
						ContactsContract.CommonDataKinds.Email.ADDRESS
				}, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(contact_id), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);

				// Only the first matching email is used when the contact has several.
				if (email_cur != null && email_cur.moveToFirst()) {
					email = email_cur.getString(0);
				}
			} catch (Exception ex) {
			} finally {
				if (email_cur != null && !email_cur.isClosed()) email_cur.close();
			}

			try {
				photo_cur = cont.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id), new String[]{ContactsContract.Contacts.PHOTO_URI}, null, null, null);
				if (photo_cur != null) {
					if (photo_cur.moveToFirst()) {
						Uri uri = Uri.parse(photo_cur.getString(0));
						InputStream in = cont.openInputStream(uri);
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						if (bitmap != null) {
							// The path is fixed, so each pick overwrites the previous avatar.png.
							String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/medmtemp";

							File f = new File(dir);
							if (!f.exists()){
								f.mkdirs();
							}

							String fn = dir + "/avatar.png";

							File file = new File(fn);
							FileOutputStream out = new FileOutputStream(file);
							try {
								// PNG is lossless, so the quality value has no effect; photo_file
								// stays empty unless compression succeeds.
								if (bitmap.compress(Bitmap.CompressFormat.PNG, 85, out)) {
									photo_file = fn;
								}
								out.flush();
							} finally {
								out.close();
							}

						}
					}
				}
			} catch (Exception ex) {
			} finally {
				if (photo_cur != null && !photo_cur.isClosed()) photo_cur.close();
			}

			// An error is reported only when all four values are empty; a contact with just a name
			// still reaches onContact, with empty strings for the rest.
			if ((name == null || name.equals("")) && (phone == null || phone.equals("")) && (email == null || email.equals("")) && (photo_file == null || photo_file.equals("")))  {
				// контакт не выбран или не заполнен
				onError();
			} else {
				onContact(name, phone, email, photo_file);
			}
		} else {
			onError();
		}
	}

	private static native void onError();

	private static native void onContact(String name, String number, String email, String photo_file);
}
