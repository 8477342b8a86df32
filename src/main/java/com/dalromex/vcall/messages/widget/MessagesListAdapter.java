/*
 * Binds one conversation's messages to list rows, picking one of three row layouts per message and
 * recycling rows only within the same layout. getView inflates or reuses a row and its ViewHolder,
 * sets the sender, date and send state, then either formats the body as HTML text or fills the
 * attachment views. The send state reads the shared messages repository's waiting set, so a redraw
 * after a send confirmation changes the row. Attachment progress is read from the SIP manager's
 * attachment manager each time a row is bound; downloads run on a worker thread and redraw the
 * list through a main-thread handler. setEntries and updateEntry only change the data; redrawing
 * is up to the caller.
 */
package com.dalromex.vcall.messages.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.dalromex.vcall.features.geolocation.GeolocationManager;
import com.dalromex.vcall.features.geolocation.MapActivity;
import com.dalromex.vcall.messages.EmotIconsImageGetter;
import com.dalromex.vcall.messages.MessageBodyEscapingHelper;
import com.dalromex.vcall.messages.MessageHtmlFormater;
import com.dalromex.vcall.messages.SpecialMessage;
import com.dalromex.vcall.util.DateAndTimeFormater;
import com.dalromex.vcall.widget.SendingIndicator;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * The messages of one conversation, oldest first. Text rows use the incoming or outgoing row
 * layout; attachments (image, video, audio) and locations use messages_list_row_att. Each row
 * shows the sender, the text (with emoticons) or the attachment, the date, and for outgoing
 * messages the sending indicator while the send is unconfirmed, a failure mark when it failed, and
 * the delivered state. Attachments show their transfer progress and can be viewed, or downloaded
 * when received and not yet here.
 */
public class MessagesListAdapter extends BaseAdapter {

	/**
	 * These are the return values of getItemViewType; they must stay in 0..getViewTypeCount()-1,
	 * because the list keeps one pool of recycled rows per value.
	 */
	private static final int VIEW_TYPE_INCOMING = 0;
	private static final int VIEW_TYPE_OUTGOING = 1;
	private static final int VIEW_TYPE_ATTACHMENT = 2;

	/**
	 * Image thumbnails are decoded at most this large on their longer side.
	 */
	private static final int THUMBNAIL_SIZE = 160;

	/**
	 * A row of the list: one message.
	 */
	public static class MessageItem {

		/**
		 * Not final: updateEntry swaps in a newer copy of the same message, so the row keeps its
		 * place.
		 */
		private Message mMessage;

		public MessageItem(Message message) {
			mMessage = message;
		}

		public Message getMessage() {
			return mMessage;
		}
	}

	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private final Html.ImageGetter mImageGetter;
	/**
	 * Bound to the main looper, so the download thread can post its redraw here.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Row order is the order of the vector given to setEntries; nothing here sorts the rows.
	 */
	private final Vector<MessageItem> mItems = new Vector<MessageItem>();
	private Contact mContact;

	public MessagesListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mImageGetter = new EmotIconsImageGetter(context);
	}

	/**
	 * Subclasses can override these two methods to swap the text row layouts; a replacement layout
	 * must keep the view ids that ViewHolder looks up.
	 */
	protected int getMessageDirectionIncomingResourceId() {
		return R.layout.messages_incoming_list_row;
	}

	protected int getMessageDirectionOutgoingResourceId() {
		return R.layout.messages_outgoing_list_row;
	}

	/**
	 * The contact of the conversation names the incoming messages; null means none.
	 */
	public void setContact(Contact contact) {
		mContact = contact;
	}

	/**
	 * Replaces the rows; null clears them. The caller tells the list of the change.
	 */
	public void setEntries(Vector<Message> messages) {
		mItems.clear();
		if (messages != null) {
			for (Message message : messages) {
				mItems.add(new MessageItem(message));
			}
		}
	}

	/**
	 * The row of the message with the same id takes the new copy; a message not shown changes
	 * nothing.
	 */
	public void updateEntry(Message message) {
		for (MessageItem item : mItems) {
			// Both the id and the type must match, since the SIP and XMPP stores number their rows
			// in separate tables and the same id can occur in both.
			if (item.getMessage().getId() == message.getId() && item.getMessage().getType() == message.getType()) {
				item.mMessage = message;
				return;
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getMessage().getId();
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Message message = mItems.get(position).getMessage();
		// The attachment check comes before direction: an outgoing image uses the attachment row,
		// not the outgoing layout.
		if (isAttachmentRow(message)) {
			return VIEW_TYPE_ATTACHMENT;
		}
		return message.getDirection() == Message.DIRECTION_OUTGOING ? VIEW_TYPE_OUTGOING : VIEW_TYPE_INCOMING;
	}

	private static boolean isAttachmentRow(Message message) {
		// A location message has no attachment type but still uses the attachment row; it is
		// recognised by its body prefix.
		return message.getAttachmentType() != Message.AttachmentType.EMPTY || isLocation(message);
	}

	private static boolean isLocation(Message message) {
		String body = message.getBody();
		return body != null && body.startsWith(GeolocationManager.LocationMessagePREFIX);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = mItems.get(position).getMessage();
		int viewType = getItemViewType(position);

		ViewHolder holder;
		// The list hands back only rows of the same view type, so a reused row's holder matches
		// its layout.
		if (convertView == null) {
			int layout;
			switch (viewType) {
			case VIEW_TYPE_ATTACHMENT:
				layout = R.layout.messages_list_row_att;
				break;
			case VIEW_TYPE_OUTGOING:
				layout = getMessageDirectionOutgoingResourceId();
				break;
			default:
				layout = getMessageDirectionIncomingResourceId();
				break;
			}
			convertView = mLayoutInflater.inflate(layout, parent, false);
			// Only attachment rows look up the four attachment views; text rows leave them null,
			// which is why bindAttachment runs only for the attachment view type.
			holder = new ViewHolder(convertView, viewType == VIEW_TYPE_ATTACHMENT);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.address.setText(getSenderName(message));
		// A message with no date gets an empty date, so the row does not keep the text of the
		// message it showed before.
		holder.date.setText(message.getDate() != null ? DateAndTimeFormater.formatDateAsDateOrTime(message.getDate()) : "");
		// bindState sets both the sending and the delivered view on every call, so a reused row
		// does not keep the previous message's marks.
		bindState(holder, message);

		if (viewType == VIEW_TYPE_ATTACHMENT) {
			bindAttachment(holder, message);
		} else {
			// The body is first unescaped or replaced by a notice, then formatted as HTML;
			// Html.fromHtml resolves that markup's images through mImageGetter.
			holder.text.setText(Html.fromHtml(MessageHtmlFormater.formatAsHtml(getText(message)), mImageGetter, null));
		}

		return convertView;
	}

	private String getSenderName(Message message) {
		if (message.getDirection() == Message.DIRECTION_OUTGOING) {
			return mContext.getString(R.string.messages_me);
		}
		// Incoming messages are named by the conversation's contact when one is set, with the
		// address passed along to getDisplayName; otherwise the raw address is shown.
		if (mContact != null) {
			return VippieApplication.getDisplayName(mContact, message.getAddress());
		}
		return message.getAddress();
	}

	private String getText(Message message) {
		String body = message.getBody();
		if (body == null) {
			return "";
		}
		// A body opening with a single "~[" is a control mark that a text row cannot render, so a
		// fixed notice is shown; other bodies have their doubled tildes undone.
		if (SpecialMessage.isSpecialMessage(body)) {
			return mContext.getString(R.string.messages_unsupported_operation);
		}
		return MessageBodyEscapingHelper.unescape(body);
	}

	/**
	 * Outgoing only: sending while unconfirmed, the failure mark when the send failed, the read
	 * status when delivered.
	 */
	private void bindState(ViewHolder holder, Message message) {
		boolean outgoing = message.getDirection() == Message.DIRECTION_OUTGOING;
		// Waiting comes from the repository's in-memory set, not from the message, so it is false
		// for an outgoing message that was never added as unsent while the app was running.
		boolean waiting = outgoing && VippieApplication.getMessagesRepository().isWaitingForConfirmation(message);
		// Example: a send reported as failed removes the id from the waiting set and leaves isSent
		// false, so the row shows the undelivered mark.
		boolean failed = outgoing && !waiting && !message.isSent() && !message.isDelivered();

		if (waiting) {
			holder.sending.setVisibility(View.VISIBLE);
			holder.sending.start();
		} else {
			holder.sending.setVisibility(View.GONE);
		}

		// Delivered is checked before failed, so a delivery receipt shows the read status even if
		// the message was never marked as sent.
		if (outgoing && message.isDelivered()) {
			// Clears any failure icon a reused row may still carry.
			holder.delivered.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.delivered.setText(R.string.messages_read_status);
			holder.delivered.setVisibility(View.VISIBLE);
		} else if (failed) {
			holder.delivered.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_undelivered, 0, 0, 0);
			holder.delivered.setText("");
			holder.delivered.setVisibility(View.VISIBLE);
		} else {
			holder.delivered.setVisibility(View.GONE);
		}
	}

	private void bindAttachment(ViewHolder holder, final Message message) {
		// Both start hidden so a reused row does not keep the previous attachment's button or
		// progress bar.
		holder.attachmentDownload.setVisibility(View.GONE);
		holder.attachmentProgress.setVisibility(View.GONE);

		if (isLocation(message)) {
			holder.attachmentImage.setImageResource(R.drawable.att_conv_map);
			holder.text.setText(R.string.msg_threads_gps_thumbnail);
			holder.attachmentView.setVisibility(View.VISIBLE);
			holder.attachmentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLocation(message.getBody());
				}
			});
			return;
		}

		// A null path gives no progress, no view link and no download button, because each of the
		// checks below fails.
		final String path = AttachmentManager.getAttachmentPath(message.getBody());
		final int type = message.getAttachmentType();
		boolean present = path != null && new File(path).isFile();
		// -1 means no transfer is running; any value from 0 up shows the progress bar.
		int progress = getTransferProgress(path);

		switch (type) {
		case Message.AttachmentType.IMAGE:
			// The thumbnail is decoded on the main thread while binding; a missing or unreadable
			// file falls back to the image icon.
			Bitmap thumbnail = present ? loadThumbnail(path) : null;
			if (thumbnail != null) {
				holder.attachmentImage.setImageBitmap(thumbnail);
			} else {
				holder.attachmentImage.setImageResource(R.drawable.att_conv_image);
			}
			holder.text.setText(R.string.image_attachment);
			break;
		case Message.AttachmentType.VIDEO:
			holder.attachmentImage.setImageResource(R.drawable.att_conv_movie);
			holder.text.setText(R.string.video_attachment);
			break;
		// Any attachment type other than image or video, audio included, is shown as audio.
		default:
			holder.attachmentImage.setImageResource(R.drawable.att_conv_music);
			holder.text.setText(R.string.audio_attachment);
			break;
		}

		if (progress >= 0) {
			holder.attachmentProgress.setVisibility(View.VISIBLE);
			holder.attachmentProgress.setProgress(progress);
		}

		// The view link is offered only for a file that exists and is not still transferring.
		if (present && progress < 0) {
			holder.attachmentView.setVisibility(View.VISIBLE);
			holder.attachmentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewAttachment(path, type);
				}
			});
		} else {
			holder.attachmentView.setVisibility(View.GONE);
		}

		// The download button is offered only for incoming attachments that have a path, are not
		// on disk and are not transferring.
		if (!present && progress < 0 && path != null && message.getDirection() == Message.DIRECTION_INCOMING) {
			holder.attachmentDownload.setVisibility(View.VISIBLE);
			holder.attachmentDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding the button at once keeps a second tap from starting a second
					// download.
					v.setVisibility(View.GONE);
					download(message.getBody());
				}
			});
		}
	}

	private static int getTransferProgress(String path) {
		if (path == null) {
			return -1;
		}
		try {
			// A path with no numeric id throws NumberFormatException and counts as no transfer.
			long id = Long.parseLong(AttachmentManager.parseAttachmentIdFromPath(path));
			return VippieApplication.getSipManager().getAttachmentManager().getProgress(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Bitmap loadThumbnail(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first pass reads only the size; outWidth and outHeight stay at zero or below when
		// the file cannot be decoded.
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size while the next halving would still be at least THUMBNAIL_SIZE.
		// Example: a 1280 px long side gives 640, 320 and 160, all at least 160, so the size
		// becomes 8; 1280/16 is 80, so the loop stops and the image decodes at 160 px.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	private void viewAttachment(String path, int type) {
		String mimeType;
		switch (type) {
		case Message.AttachmentType.IMAGE:
			mimeType = "image/*";
			break;
		case Message.AttachmentType.VIDEO:
			mimeType = "video/*";
			break;
		default:
			mimeType = "audio/*";
			break;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		// NEW_TASK is needed because mContext is not necessarily an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("MessagesListAdapter: no viewer for " + path, e);
		}
	}

	private void showLocation(String body) {
		try {
			// Element 0 holds the marker list and element 1 the zoom as a Float; any parse or cast
			// failure lands in the catch below and only logs.
			Object[] location = GeolocationManager.parseLocationMessage(body);
			List<?> markers = (List<?>) location[0];
			Intent intent = new Intent(mContext, MapActivity.class);
			intent.putExtra(MapActivity.INTENT_MARKERS_TO_SEND, false);
			// MapActivity zooms to the first marker, so the zoom goes only with markers
			if (!markers.isEmpty()) {
				intent.putExtra(MapActivity.INTENT_MARKERS_RECEIVED, (Serializable) markers);
				intent.putExtra(MapActivity.INTENT_RECEIVED_ZOOM, (Float) location[1]);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.w("MessagesListAdapter: bad location message", e);
		}
	}

	/**
	 * Runs the download off the main thread; the rows are redrawn when it ends.
	 */
	private void download(final String body) {
		new Thread("AttachmentDownload") {
			@Override
			public void run() {
				// receiveFile runs on this worker thread; its returned path is only logged, and
				// the redraw finds the file again through the message body.
				String path = VippieApplication.getSipManager().getAttachmentManager().receiveFile(body);
				Log.d("MessagesListAdapter: downloaded " + body + " to " + path);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Redrawing rebinds every visible row, which re-checks progress and file
						// presence and so replaces the download button with the view link once the
						// file is there.
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private static class ViewHolder {
		final TextView address;
		final TextView text;
		final TextView date;
		final SendingIndicator sending;
		final TextView delivered;
		/**
		 * These four are not final: they are set only for attachment rows and stay null on text
		 * rows.
		 */
		ImageView attachmentImage;
		ProgressBar attachmentProgress;
		View attachmentView;
		View attachmentDownload;

		ViewHolder(View row, boolean attachment) {
			address = (TextView) row.findViewById(R.id.messages_list_row_address);
			text = (TextView) row.findViewById(R.id.messages_list_row_text);
			date = (TextView) row.findViewById(R.id.messages_list_row_date);
			sending = (SendingIndicator) row.findViewById(R.id.messages_list_row_sending);
			delivered = (TextView) row.findViewById(R.id.messages_message_delivered);
			if (attachment) {
				attachmentImage = (ImageView) row.findViewById(R.id.messages_list_row_attachment_img);
				attachmentProgress = (ProgressBar) row.findViewById(R.id.message_attachment_progress_bar);
				attachmentView = row.findViewById(R.id.messages_list_row_attachment_view);
				attachmentDownload = row.findViewById(R.id.messages_list_row_attachment_download);
			}
		}
	}
}
