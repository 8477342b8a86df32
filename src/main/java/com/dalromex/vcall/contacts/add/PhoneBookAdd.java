package com.dalromex.vcall.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.AndroidContact;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.List;

/**
 * Adds the numbers of a contact to the phone book. performAdd asks whether to create a new contact
 * or to add to an existing one: a new contact opens the phone book's insert screen filled with the
 * name and numbers; an existing one is first picked, and handleContactPicked then opens its edit
 * screen with the numbers added. The caller passes its onActivityResult for its request code to
 * handleContactPicked.
 */
public class PhoneBookAdd {

	private static final int ACTION_NONE = 0;
	private static final int ACTION_NEW = 1;
	private static final int ACTION_EXISTING = 2;

	private static final String[] PHONE_KEYS = { ContactsContract.Intents.Insert.PHONE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE };
	private static final String[] PHONE_TYPE_KEYS = { ContactsContract.Intents.Insert.PHONE_TYPE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE };

	private final AndroidContact mContact;
	private int mAction = ACTION_NONE;

	PhoneBookAdd(AndroidContact contact) {
		mContact = contact;
	}

	public void performAdd(final Activity activity, final int requestCode) {
		String[] labels = new String[] { activity.getString(R.string.menu_create_new_contact),
				activity.getString(R.string.menu_choose_existing_contact) };
		new AlertDialog.Builder(activity).setTitle(R.string.menu_add_to_phonebook)
				.setItems(labels, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							addAsNewContact(activity, requestCode);
						} else {
							pickExistingContact(activity, requestCode);
						}
					}
				}).show();
	}

	private void addAsNewContact(Activity activity, int requestCode) {
		mAction = ACTION_NEW;
		Intent intent = VippieApplication.getContactsRepository().requestAddNew();
		if (mContact.getDisplayName() != null) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, mContact.getDisplayName());
		}
		putNumbers(activity, intent);
		activity.startActivityForResult(intent, requestCode);
	}

	private void pickExistingContact(Activity activity, int requestCode) {
		mAction = ACTION_EXISTING;
		Intent intent = VippieApplication.getContactsRepository().requestPick();
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * After a new contact was saved, the contacts sync looks for the change. After an existing
	 * contact was picked, its edit screen opens with the numbers to add. Other results end the add.
	 */
	public void handleContactPicked(Activity activity, int resultCode, Intent data) {
		int action = mAction;
		mAction = ACTION_NONE;
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (action) {
		case ACTION_NEW:
			VippieApplication.getSipManager().getSipContactsSynchronizationManager().checkForChanges();
			break;
		case ACTION_EXISTING:
			if (data == null || data.getData() == null) {
				Log.w("PhoneBookAdd: no contact picked");
				break;
			}
			Intent intent = new Intent(Intent.ACTION_EDIT, data.getData());
			putNumbers(activity, intent);
			activity.startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Up to three numbers go in as phones (an app id with the free-call label), a Jabber id as the
	 * IM handle.
	 */
	private void putNumbers(Activity activity, Intent intent) {
		int phoneIndex = 0;
		List<Contact.Phone> phones = mContact.getPhones();
		for (Contact.Phone phone : phones) {
			String number = phone.getUri().getUriString();
			if (phone.getType() == Contact.Phone.TYPE_XMPP) {
				intent.putExtra(ContactsContract.Intents.Insert.IM_PROTOCOL, Im.PROTOCOL_JABBER);
				intent.putExtra(ContactsContract.Intents.Insert.IM_HANDLE, number);
			} else if (phoneIndex < PHONE_KEYS.length) {
				intent.putExtra(PHONE_KEYS[phoneIndex], number);
				if (phone.getType() == Contact.Phone.TYPE_VIPPIE_ID) {
					intent.putExtra(PHONE_TYPE_KEYS[phoneIndex], activity.getString(R.string.phone_type_free));
				} else {
					intent.putExtra(PHONE_TYPE_KEYS[phoneIndex], getAndroidPhoneType(phone.getType()));
				}
				phoneIndex++;
			}
		}
	}

	private static int getAndroidPhoneType(int type) {
		switch (type) {
		case Contact.Phone.TYPE_HOME:
			return Phone.TYPE_HOME;
		case Contact.Phone.TYPE_MOBILE:
			return Phone.TYPE_MOBILE;
		case Contact.Phone.TYPE_WORK:
			return Phone.TYPE_WORK;
		default:
			return Phone.TYPE_OTHER;
		}
	}
}
