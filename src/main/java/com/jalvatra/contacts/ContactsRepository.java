/*
 * Declares contact storage that fetches all contacts or a single one by id or URI string, saves
 * and deletes contacts, and builds Intents to view, edit, add or pick one. It also loads photos
 * through an image-repository callback, controls opening, closing and caching, and notifies
 * registered change listeners.
 */
package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dalromex.vcall.util.IImageRepository;

public interface ContactsRepository {
    
    public interface ContactsChangeListener {
        public void onContacsChanged();
    }
    
    /**
     * Shared string constants, five keys named for insert data and one IM protocol value, used by
     * callers that work with contact-insert requests.
     */
    public final static String INTENT_INSERT_NAME = "intent_insert_name";
    public final static String INTENT_INSERT_PHONE = "intent_insert_phone";
    public final static String INTENT_INSERT_EMAIL = "intent_insert_email";
    public final static String INTENT_INSERT_IM_PROTOCOL = "intent_insert_im_protocol";
    public final static String INTENT_INSERT_IM_HANDLE = "intent_insert_im_handle";
    public final static String IM_PROTOCOL_JABBER = "im_protocol_jabber";
	boolean delete(Contact c);
	Contact getLastAddedContact();
	void saveContact(Contact contact);
	Contact[] fetch();
    Intent requestView(Contact c);
    Intent requestEdit(Contact c);
    Intent requestAddNew();
    Intent requestPick();
    public void registerListener(ContactsChangeListener listener);
    public void unregisterListener(ContactsChangeListener listener);
    public String getIntentInsertIdentifier(String name);
    public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);
    public Bitmap getContactPhoto(Contact.Phone phone, IImageRepository.IImageRepositoryCallback<Contact.Phone> callback);
    /**
     * The onlySimple flag is passed through to implementations, which decide how much contact data
     * it covers.
     */
    public Contact fetch(long id, boolean onlySimple);
    public Contact fetch(String uri, boolean onlySimple);
    public void cache();
    public void open();
    public void close();
    public boolean isCached();
    public int getCommonDataKindsValues(String mimeType);
    public void clearCache();
}
