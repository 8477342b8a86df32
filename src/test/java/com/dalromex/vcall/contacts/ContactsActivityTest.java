package com.dalromex.vcall.contacts;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.VippieApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	/** The phone's contacts provider, holding one contact with a mobile number. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.toString().startsWith(Data.CONTENT_URI.toString())) {
				MatrixCursor.RowBuilder row = cursor.newRow();
				for (String column : projection) {
					row.add(Data.CONTACT_ID.equals(column) ? 1L
							: Data.DISPLAY_NAME.equals(column) ? "Jan Kowalski"
							: Data.MIMETYPE.equals(column) ? Phone.CONTENT_ITEM_TYPE
							: Data.DATA1.equals(column) ? "+48 600 100 200"
							: Data.DATA2.equals(column) ? Phone.TYPE_MOBILE : null);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void theContactsTabListsThePhoneBook() throws InterruptedException {
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		VippieApplication.init();

		ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = ((ContactsList) screen.findViewById(R.id.contacts_list)).getList();
		Screens.waitUntil("the list's rows", () -> list.getChildCount() > 0);

		String shown = Launcher.describe(screen);
		System.out.println(shown);
		assertTrue(shown, shown.contains("Jan Kowalski"));
		assertTrue(shown, shown.contains("+48600100200"));
		assertTrue(screen.findViewById(R.id.contacts_filter_all).isSelected());
	}
}
