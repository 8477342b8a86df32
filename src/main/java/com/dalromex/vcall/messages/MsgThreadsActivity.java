/*
 * Lists the conversations of both message stores and keeps the list current while the screen is in
 * front. onResume registers this activity as a repository listener and starts a load. Every
 * repository notification is posted to the main thread and ends in loadThreads, which reads both
 * types on a worker thread and hands the result to showThreads on the main thread. The mLoading
 * and mReloadRequested pair, guarded by the activity's monitor, lets only one read run at a time
 * and folds the changes that arrive during a read into a single follow-up read.
 */
package com.dalromex.vcall.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.messages.widget.MessageThreadsList;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.IImageRepository;
import com.dalromex.vcall.util.NativeActionInterceptHelper;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.util.Vector;

/**
 * The messages tab: one row per conversation, SIP (type 0) then XMPP (type 1), newest first. A tap
 * opens the conversation, the context menu deletes it, the new message button opens a conversation
 * with no address yet. The list follows the messages repository while the screen is shown. A
 * message action intercepted from the phone ("sms:"/"smsto:" number) opens the conversation with
 * that number.
 */
public class MsgThreadsActivity extends VippieActivity implements IMessagesRepository.IMessagesRepositoryChangeListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final int MENU_ITEM_DELETE = 0;

	/**
	 * Types are read in this order and handed to the list with their own codes; showThreads pairs
	 * the loader's result with this array by index, so both loops must keep matching positions.
	 */
	private static final int[] MESSAGES_TYPES = new int[] {Message.Type.SMS, Message.Type.XMPP};

	private MessageThreadsList mThreadsList;
	private View mEmptySection;
	/**
	 * Created during construction on the main thread, so runnables posted through it may touch
	 * views.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * mLoading is true from the start of a read until showThreads ends it; mReloadRequested marks
	 * that a change came during that read. Both are read and written only inside synchronized
	 * (this).
	 */
	private boolean mLoading;
	private boolean mReloadRequested;

	/**
	 * May be called off the main thread, so the redraw is posted to mHandler; a null bitmap has
	 * nothing new to draw and is ignored.
	 */
	private final IImageRepository.IImageRepositoryCallback<Contact> mImageReadyCallback = new IImageRepository.IImageRepositoryCallback<Contact>() {
		@Override
		public void onImageReady(Contact id, Bitmap bitmap) {
			if (bitmap != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// the list drops its adapter when the screen is destroyed
						if (!isFinishing()) {
							mThreadsList.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_threads);

		mThreadsList = (MessageThreadsList) findViewById(R.id.messages_threads_list);
		mThreadsList.setOnItemClickListener(this);
		mThreadsList.setImageReadyCallback(mImageReadyCallback);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mThreadsList);
		mEmptySection = findViewById(R.id.messages_threads_empty_section);
		findViewById(R.id.btn_messages_new).setOnClickListener(this);

		openInterceptedMessage(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Changes are only heard between onResume and onPause; the load right after registering
		// catches up on anything that changed while the screen was hidden.
		VippieApplication.getMessagesRepository().registerListener(this);
		loadThreads();
	}

	@Override
	protected void onPause() {
		VippieApplication.getMessagesRepository().unregisterListener(this);
		super.onPause();
	}

	/**
	 * The intent's data is dropped once handled, so the conversation is not opened again.
	 */
	private void openInterceptedMessage(Intent intent) {
		if (intent == null || !NativeActionInterceptHelper.isSmsInterceptAction(intent.getAction()) || intent.getData() == null) {
			return;
		}
		Uri data = intent.getData();
		intent.setData(null);
		// For "smsto:123" the scheme-specific part is "123"; prepareNumber normalises it before it
		// becomes the conversation address.
		String number = data.getSchemeSpecificPart();
		if (StringUtils.isNullOrEmptyWhenTrimmed(number)) {
			return;
		}
		Intent messages = new Intent(this, MessagesActivity.class);
		MessagesActivity.setMessageType(messages, Message.Type.SMS);
		MessagesActivity.setAddress(messages, SipContactsSynchronizationManager.prepareNumber(number));
		startActivity(messages);
	}

	/**
	 * Reads the threads off the main thread. A change while reading starts one more read after it.
	 */
	private void loadThreads() {
		// The lock makes the check of mLoading and the setting of both flags one step, so a read
		// and a reload request cannot interleave.
		synchronized (this) {
			if (mLoading) {
				// A read is already running and its result may be stale. Example: three
				// notifications during one read set this flag three times but cause only one extra
				// read.
				mReloadRequested = true;
				return;
			}
			mLoading = true;
			mReloadRequested = false;
		}

		new Thread("MsgThreadsLoader") {
			@Override
			public void run() {
				// One inner vector per entry of MESSAGES_TYPES, in the same order, so showThreads
				// can pair them by index.
				final Vector<Vector<MessagesThread>> threads = new Vector<Vector<MessagesThread>>();
				for (int type : MESSAGES_TYPES) {
					threads.add(fetchThreads(type));
				}
				// The result crosses to the main thread through mHandler, since only that thread
				// may touch the list views.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showThreads(threads);
					}
				});
			}
		}.start();
	}

	/**
	 * A store that cannot be read gives no threads; the other types are still shown.
	 */
	private Vector<MessagesThread> fetchThreads(int type) {
		Vector<MessagesThread> threads;
		try {
			threads = VippieApplication.getMessagesRepository().fetchThreads(type);
		} catch (RuntimeException e) {
			Log.e("MsgThreadsActivity: cannot read threads of type " + type, e);
			return new Vector<MessagesThread>();
		}

		// Only SIP threads are matched to contacts; a thread with no matching contact keeps no
		// tag, and onCreateContextMenu then falls back to the raw address.
		if (type == Message.Type.SMS) {
			ContactsRepository contacts = VippieApplication.getContactsRepository();
			for (MessagesThread thread : threads) {
				Contact contact = contacts.fetch(thread.getAddress(), true);
				if (contact != null) {
					thread.setTag(contact);
				}
			}
		}
		return threads;
	}

	private void showThreads(Vector<Vector<MessagesThread>> threads) {
		// A finishing activity skips the view update but still clears mLoading below, so the flag
		// does not stay set.
		if (!isFinishing()) {
			for (int i = 0; i < MESSAGES_TYPES.length; i++) {
				mThreadsList.setEntries(MESSAGES_TYPES[i], threads.get(i));
			}
			mEmptySection.setVisibility(mThreadsList.size() == 0 ? View.VISIBLE : View.GONE);
		}

		boolean reload;
		synchronized (this) {
			mLoading = false;
			reload = mReloadRequested;
		}
		// The follow-up read starts only after mLoading is cleared; otherwise loadThreads would
		// just set mReloadRequested again and no read would run.
		if (reload) {
			loadThreads();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MessagesThread thread = mThreadsList.getItem(position);
		Intent intent = new Intent(this, MessagesActivity.class);
		MessagesActivity.setMessageType(intent, thread.getType());
		MessagesActivity.setAddress(intent, thread.getAddress());
		// An empty or null login of the thread's last message adds no login extra.
		String login = thread.getLastMessage().getLogin();
		if (!StringUtils.isNullOrEmpty(login)) {
			MessagesActivity.setLogin(intent, login);
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_messages_new) {
			Intent intent = new Intent(this, MessagesActivity.class);
			// A new conversation gets only the SIP type, with no address and no login.
			MessagesActivity.setMessageType(intent, Message.Type.SMS);
			startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered only on the AdapterView list in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MessagesThread thread = mThreadsList.getItem(info.position);
		Object tag = thread.getTag();
		menu.setHeaderTitle(tag instanceof Contact
				? VippieApplication.getDisplayName((Contact) tag, thread.getAddress())
				: thread.getAddress());
		// The item id is checked again in onContextItemSelected to tell this item from others.
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_ITEM_DELETE) {
			return super.onContextItemSelected(item);
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The thread is taken now, because a reload can shift positions before the user confirms
		// the dialog.
		final MessagesThread thread = mThreadsList.getItem(info.position);
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.menu_delete)
			.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No list update is needed here: remove notifies the listeners, which brings
					// the call to onMessageRepositoryChanged and a reload.
					VippieApplication.getMessagesRepository().remove(thread.getType(), thread);
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
		// Returning true marks the delete item as handled even before the user answers the dialog.
		return true;
	}

	@Override
	public void onMessageRepositoryChanged(int messagesType) {
		// Listeners may be called on whatever thread changed the repository, so the reload moves
		// to the main thread; the type is ignored because loadThreads rereads both types.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadThreads();
			}
		});
	}

	@Override
	public void onMessageChanged(Message changedMessage) {
		// One changed message, such as a new send or delivery state, can alter its thread's row,
		// so it is handled as a full reload.
		onMessageRepositoryChanged(changedMessage.getType());
	}
}
