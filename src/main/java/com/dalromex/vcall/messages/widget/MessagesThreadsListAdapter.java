/*
 * Feeds a list view with one row per message thread, taken from the threads held in a
 * VectorMerger. getView reuses rows through a ViewHolder and fills each one with an avatar, a
 * presence icon, an external-SMS marker, the name with its message count, a preview of the last
 * message and its date. The preview depends on the last message: an attachment label, a fixed
 * location text, or the body unescaped, formatted as HTML and shown with emoticon images.
 * setEntries supplies data and refreshes the list. Contact avatars load only after
 * setImageReadyCallback, and destroy drops the adapter's references.
 */
package com.dalromex.vcall.messages.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.messages.EmotIconsImageGetter;
import com.dalromex.vcall.messages.MessageBodyEscapingHelper;
import com.dalromex.vcall.messages.MessageHtmlFormater;
import com.dalromex.vcall.messages.SpecialMessage;
import com.dalromex.vcall.messages.VectorMerger;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.util.DateAndTimeFormater;
import com.dalromex.vcall.util.FileUtils;
import com.dalromex.vcall.util.IImageRepository;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

public class MessagesThreadsListAdapter extends BaseAdapter {
    /**
     * Maximum number of body characters shown in a row before the body is cut and "..." is
     * appended; e.g. a 50-character body shows its first 32 characters plus "...".
     */
    private static final int THUMBNAIL_LENGTH = 32;

    /**
     * Renders emoticon images inside the HTML preview, sized by the thread-list icon dimensions
     * passed in the constructor.
     */
    private Html.ImageGetter mImageGetter;
    /**
     * Holds every thread the list shows; row positions index into it, and setEntries supplies
     * threads per type.
     */
    private VectorMerger<MessagesThread> mMessagesThreads = new VectorMerger<MessagesThread>();
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * Passed to the contacts repository when contact photos are loaded; while it is null,
     * setAvatar skips all lookups and shows the default icon.
     */
    private IImageRepository.IImageRepositoryCallback<Contact> mImageReadyCallback;
    
    public MessagesThreadsListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mImageGetter = new EmotIconsImageGetter(context,
                R.dimen.emot_icons_message_threads_icon_width, R.dimen.emot_icons_message_threads_icon_height);
    }
    
    @Override
    public int getCount() {
        // The null check keeps the list empty instead of failing after destroy has cleared the
        // merger.
        return mMessagesThreads != null ? mMessagesThreads.size() : 0;
    }

    @Override
    public Object getItem(int postition) {
        return mMessagesThreads != null ? mMessagesThreads.get(postition) : null;
    }

    @Override
    public long getItemId(int postition) {
        // The position doubles as the id, so ids follow row order and do not stay with a thread
        // when the data changes.
        return postition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessagesThread entry = (MessagesThread) getItem(position);

        ViewHolder holder;

        // A row is inflated only when the list has none to recycle; its child views are looked up
        // once and kept in the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.messages_threads_list_row, null);

            holder = new ViewHolder();
            holder.icon = ((ImageView) convertView.findViewById(R.id.messages_threads_list_row_icon));
            holder.statusIcon = ((ImageView) convertView.findViewById(R.id.contacts_row_status_icon));
            holder.address = ((TextView) convertView.findViewById(R.id.messages_threads_list_row_address));
            holder.thumbnail = ((TextView) convertView.findViewById(R.id.messages_threads_list_row_thumbnail));

            holder.date = ((TextView) convertView.findViewById(R.id.messages_threads_list_row_date));

            holder.external =  ((ImageView) convertView.findViewById(R.id.messages_threads_list_row_external));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is set again on each call, hidden states included, because a recycled row
        // still carries the previous thread's values.
        setAvatar(holder.icon, entry);
        setStatusIcon(holder.statusIcon, entry);
        setExternalIndicator(holder.external, entry);

        holder.address.setText(getAddress(entry));
        formatAddress(holder, entry);
        // -1: the last message has no attachment
        if (entry.getLastMessage().getAttachmentType() != -1) {
            handleAttachmentMessage(holder, entry);
        } else if (entry.getLastMessage().getBody().startsWith("~[LOC J:'")) {
            handleLocationMessage(holder, entry);
        } else {
            setLastMessageBody(holder.thumbnail, entry);
        }

        // The null check lets a row layout without a date view still work; a null date text hides
        // the view with INVISIBLE, which keeps its space in the row.
        if (holder.date != null) {
                String dateText = getDate(entry);
                  if (dateText != null) {
                      holder.date.setText(dateText);
                      holder.date.setVisibility(View.VISIBLE);
                  } else {
                      holder.date.setVisibility(View.INVISIBLE);
                  }
        }

        return convertView;
    }

    /**
     * GONE lets rows of non-external threads give up the indicator's space.
     */
    private void setExternalIndicator(ImageView externalIndicator, MessagesThread entry) {
        if (isExternalSmsThread(entry)) {
        	externalIndicator.setVisibility(View.VISIBLE);
        } else {
        	externalIndicator.setVisibility(View.GONE);
        }
    }

    private void handleLocationMessage(ViewHolder holder, MessagesThread entry) {
        holder.thumbnail.setText(R.string.msg_threads_gps_thumbnail);
    }
    

    private void setLastMessageBody(TextView tv, MessagesThread entry) {
    	// The body is cut to the thumbnail length first and then unescaped and formatted as HTML;
    	// Html.fromHtml resolves emoticon images through mImageGetter.
    	final String messageBody = getTumbnail(entry);
    	final String messageBodyAsHtml = MessageHtmlFormater.formatAsHtml(
    			MessageBodyEscapingHelper.unescape(messageBody));
    	final Spanned spannedMessageBody = Html.fromHtml(messageBodyAsHtml, mImageGetter, null);
    	tv.setText(spannedMessageBody);
    }

	private void handleAttachmentMessage(ViewHolder holder, MessagesThread entry) {
    	// Types 0, 1 and 2 map to image, video and audio labels, read from string resources so
    	// they follow the device language.
    	switch (entry.getLastMessage().getAttachmentType()) {
		case 0: // image
			holder.thumbnail.setText(mContext.getString(R.string.image_attachment));
			break;

		case 1: // video
			holder.thumbnail.setText(mContext.getString(R.string.video_attachment));
			break;
		case 2: // audio
			holder.thumbnail.setText(mContext.getString(R.string.audio_attachment));
			break;
		}
    }
    
    /**
     * Only type 0 threads look up an avatar here; other types get the default icon. The thread tag's Contact is used, else a lookup by
     * address. The order is the avatar file on disk, then the contact photo, then the default
     * icon. Without an image-ready callback the default icon is always used.
     */
    private void setAvatar(ImageView avatar, MessagesThread entry) {
        switch (entry.getType()) {
        case 0:
            
        	if (mImageReadyCallback != null) {
        		Contact c = null;
        		
        		Object tag = entry.getTag();
        		if (tag instanceof Contact) {
        			c = (Contact) tag;
        		} else {
        			ContactsRepository rep = VippieApplication.getContactsRepository();
        			c = rep.fetch(entry.getAddress(), true);
        		}

        		Bitmap image = null;
        		if (c != null){
        			// The string returned for the contact's phones is the key for the avatar
        			// thumbnail file; when it is null, no file is read.
        			String emailAddress = VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(c.getPhones()); 
                	image = loadVippieThumbnail(image, emailAddress);
                	
        			// The contact photo is tried only when no thumbnail file was decoded.
        			if (image == null) {
        				image = VippieApplication.getContactsRepository().getContactPhoto(c, mImageReadyCallback);
        			}
        			
        			if (image != null) {
        				avatar.setImageBitmap(image);
        				// Leaving the switch here skips the default icon below; every other path
        				// in case 0 falls through to it.
        				break;
        			}
        		}
        	}
        	
        	setDefaultAvatar(avatar);
            break;
        default:
            setDefaultAvatar(avatar);
            break;
        }
    }

	private Bitmap loadVippieThumbnail(Bitmap image, String emailAddress) {
		// A null key, or a thumbnail filename reported as the literal text "null", means there is
		// no file to read, so the incoming image is returned unchanged.
		if ((emailAddress == null) || "null".equals(VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(emailAddress))) {
			return image;
		}
		
		// E.g. the key "user" gives "/sdcard/Vippie/avatars/user_thumbnail.jpg".
		final String iconFileLocation = "/sdcard/Vippie/avatars/" + emailAddress + "_thumbnail.jpg";
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(iconFileLocation));
			if (in != null) {
				image = BitmapFactory.decodeStream(in);
			}
		} catch (FileNotFoundException e) {
			// A missing file is logged and the method returns the image it was given; the finally
			// block closes the stream on every path.
			Log.e("MessagesThreadsListAdapter: error reading file from path: " + iconFileLocation, e);
		} finally {
			FileUtils.closeQuietly(in);
		}
		return image;
	}

    private void setDefaultAvatar(ImageView avatar) {
        avatar.setImageResource(R.drawable.ic_list_contact);
    }
    
    /**
     * No presence text view is passed, so only the icon is updated and the text branch in
     * setSipPresence never applies from here.
     */
    private void setStatusIcon(ImageView statusIcon, MessagesThread entry) {
        setSipPresence(statusIcon, null, entry);
    }

    private void setSipPresence(ImageView statusIcon, TextView presenceText, MessagesThread entry) {
        boolean showStatus = false;
        boolean showPresenceText = false;

        // External SMS threads never show presence; other threads show the icon only when a
        // non-empty login for the thread address yields a SIP URI.
        final boolean isExternalSmsThread = isExternalSmsThread(entry);
        if (isExternalSmsThread) {
        	statusIcon.setVisibility(View.GONE);
        } else {
			ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
	        final String phoneNumber = entry.getAddress();
	        if (phoneNumber != null) {
				// The thread address maps to a login, and the server for that login completes the
				// URI.
				final String vippieLogin = cmgr.getVippieLoginForNumber(phoneNumber);
				SipUri sipUri = SipUri.create(vippieLogin,
						SipServersManager.getServerForLogin(vippieLogin), "", "");
				if ((sipUri != null) && (!StringUtils.isNullOrEmpty(vippieLogin))) {
					final ISipPresenceManager.PresenceInfo presenceInfo = mgr.getPresenceInfo(sipUri);
					Log.d("Messages threads list entry: sipuri: " + sipUri.toString() + "presence status: " + presenceInfo.getPresenceStatus());
					final int sipPresIconRes = presenceInfo.getSipPresenceIconResource();
					statusIcon.setImageResource(sipPresIconRes);
					showStatus = true;
	
					String text = presenceInfo.getPresenceText();
					// Empty, whitespace-only or "?" texts count as no presence text and leave the
					// text view hidden.
					if (presenceText != null && !StringUtils.isNullOrEmptyWhenTrimmed(text) && !text.equals("?")) {
						presenceText.setText(text);
						showPresenceText = true;
					}
				}
	        }
	        // Visibility is set last from the flags, so any path that found no presence hides the
	        // icon.
	        statusIcon.setVisibility(showStatus ? View.VISIBLE : View.GONE);
	        if (presenceText != null) {
	            presenceText.setVisibility(showPresenceText ? View.VISIBLE : View.GONE);
	        }
        }

    }

	private boolean isExternalSmsThread(MessagesThread entry) {
		// A last-message login starting with "int" marks the thread as external SMS; both the
		// indicator and the presence icon depend on this test.
		return entry.getLastMessage().getLogin().startsWith("int");
	}

    private void formatAddress(ViewHolder holder, MessagesThread entry) {
        // Passing the current typeface keeps its family and changes only the style; both branches
        // set it because a recycled row may still be bold.
        Typeface typeface = holder.address.getTypeface();

        if (entry.containsUnreadMessages()) {
            holder.address.setTypeface(typeface, Typeface.BOLD);
        } else {
            holder.address.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    private String getAddress(MessagesThread entry) {
        String address;

        // Type 0 uses the contact's display name when the thread is tagged with a Contact; type 1
        // and all other types use the raw address. Type 0 and other types show the "me" string in
        // place of the user's own name.
        switch (entry.getType()) {

        case 0:
            address = getContactName(entry);
            if (address.equals(VippieApplication.getSettings().getUserName())) {
            	address = mContext.getString(R.string.messages_me);
            }
            break;
        case 1:
            address = getXmppContactName(entry);
            break;
        default:
            address = entry.getAddress();
            if (address.equals(VippieApplication.getSettings().getUserName())) {
            	address = mContext.getString(R.string.messages_me);
            }
            break;
        }

        // The message count is appended, e.g. address "5551234" with 3 messages becomes "5551234
        // (3)".
        return address + " (" + entry.getMessagesCount() + ")";
    }

    private String getContactName(MessagesThread entry) {
        Object tag = entry.getTag();

        if (tag instanceof Contact) {
            Log.d("Messages list adapter, mContact: " + entry.getAddress());
            // The address is passed along with the contact to getDisplayName.
            return VippieApplication.getDisplayName((Contact) tag, entry.getAddress());
        } else {

            return entry.getAddress();
        }
    }

    private String getXmppContactName(MessagesThread entry) {
        String address = entry.getAddress();

        return address;
    }

    private String getTumbnail(MessagesThread entry) {
        String body = null;
        Message message = entry.getLastMessage();
        body = message.getBody();
        
        if (body != null) {
        	// The replacement happens before the length check, so a long replacement string is
        	// also cut at the thumbnail length.
        	if (SpecialMessage.isSpecialMessage(body)) {
            	body = mContext.getString(R.string.messages_unsupported_operation); // all special messages result in the same string displayed
            }
            if (body.length() > THUMBNAIL_LENGTH) {
                body = body.substring(0, THUMBNAIL_LENGTH) + "...";
            }
        }

        // Null when the last message has no body.
        return body;
    }

    private String getDate(MessagesThread entry) {
        Message message = entry.getLastMessage();
        Date messageDate = message.getDate();
        // getView hides the date view whenever this returns null.
        return DateAndTimeFormater.formatDateAsDateOrTime(messageDate);
    }

    /**
     * Caches a row's child views in the row's tag so getView reaches them without repeated
     * lookups.
     */
    private static class ViewHolder {
        public TextView address;
        public TextView thumbnail;
        public TextView date;
        public ImageView icon;
        public ImageView external;
        public ImageView statusIcon;
    }

    /**
     * Hands the threads to the merger under the given type, then asks the list to redraw.
     */
    public void setEntries(int type, Vector<MessagesThread> messagesThreads) {
        mMessagesThreads.set(type, messagesThreads);
        notifyDataSetChanged();
    }

    public int size() {
        return mMessagesThreads.size();
    }

    /**
     * Only clears the merger; rows redraw on the next notifyDataSetChanged, which setEntries
     * triggers.
     */
    public void removeAllEntries() {
        mMessagesThreads.clear();
    }

    /**
     * Must be set before rows are drawn for contact avatars to load; until then setAvatar uses the
     * default icon.
     */
    public void setImageReadyCallback(IImageRepository.IImageRepositoryCallback<Contact> callback) {
    	mImageReadyCallback = callback;
    }
    
    /**
     * Drops the adapter's references; after this, getCount reports 0 and getItem returns null
     * through their null checks.
     */
    public void destroy() {
        mMessagesThreads = null;
        mContext = null;
        mLayoutInflater = null;
        mImageReadyCallback = null;
    }

}
