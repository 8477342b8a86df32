/*
 * Shows the call log as a list filtered to all, incoming, outgoing or missed calls, optionally
 * limited to the number passed in EXTRA_NUMBER. Every filter change or reload goes through
 * setEntries, which starts a background EntriesFetchTask. That task joins the previously started
 * fetch thread, reads the matching entries from the shared CallsLog, sums their durations, merges
 * adjacent entries with the same number and posts the result to mHander, which updates the adapter
 * and header message on the handler's thread. Call log changes, contact changes and SIP presence
 * events trigger reloads or list refreshes. The call log and presence listeners are attached in
 * onResume and detached in onPause, while the contacts listener lives from onCreate to onDestroy.
 */
package com.dalromex.vcall.callslog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieListActivity;
import com.dalromex.vcall.contacts.AndroidContact;
import com.dalromex.vcall.contacts.add.PhoneBookAdd;
import com.dalromex.vcall.contacts.add.PhoneBookAddHandlerFactory;
import com.dalromex.vcall.dialer.widget.buttons.DialpadButton;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;

/**
 * Activity for displaying calls log.
 */
public class CallsLogActivity extends VippieListActivity implements CallsLog.OnCallLogChangeListener,
        ContactsRepository.ContactsChangeListener {

    /**
     * Filter codes kept in mViewType; ALL, INCOMING, OUTGOING and MISSED (0 to 3) also equal the
     * row indexes of the view() dialog.
     */
    private static final int ENTRIES_ALL = 0;

    /**
     * Never a real filter: reloadEntries puts it in mViewType so setEntries sees a change and
     * fetches again even when the filter is the same.
     */
    private static final int ENTRIES_INVALID = -1;

    /**
     * Intent extra with a number; when present the log is limited to that number, durations are
     * shown, item buttons are hidden and a tap runs defaultAction instead of opening details.
     */
    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";

    private static final int ENTRIES_INCOMING = 1;

    private static final int ENTRIES_OUTGOING = 2;

    private static final int ENTRIES_MISSED = 3;

    /**
     * What codes handled by mHander; the fetch task sends MSG_SET_ENTRIES_EXT, carrying entries
     * together with their total duration.
     */
    private static final int MSG_SET_ENTRIES = 0;
    private static final int MSG_SET_ENTRIES_EXT = 1;

    /**
     * Options menu item ids. They overlap the context menu ids below (for example 1 is both total
     * time and details); onMenuItemSelected tells them apart by whether the item carries adapter
     * menu info.
     */
    private final static int MANU_ID_VIEW = 0;

    private final static int MANU_ID_TOTAL_TIME = 1;

    private final static int MANU_ID_DELETE_ALL = 2;

    private CallsLogListAdapter mCallLogListAdapter;

    /**
     * Null shows the whole log; otherwise it is passed to every fetch and remove call, and its
     * display name becomes the header message.
     */
    private String mNumber; // Optional

    /**
     * Current filter code; compared in setEntries to skip fetches for an unchanged filter and read
     * by the menus and removeCurrentEntries.
     */
    private int mViewType;

    private ImageButton mInOut;

    private ImageButton mMissed;

    private CallsLog mCallLog;

    private TextView mMessage;

    /**
     * Most recently started fetch thread; each new fetch task joins it first, so results are
     * posted in the order the fetches were started. Replaced under the activity's lock.
     */
    private Thread mEntriesFetchThread;

    private static final int MENU_ITEM_DETAILS = 1;

    private static final int MENU_ITEM_DELETE = 2;

    private static final int MENU_ITEM_CALL = 3;

    private static final int MENU_ITEM_SEND_MESSAGE = 4;

    private static final int MENU_ITEM_ADD = 5;

    private static final int MENU_ITEM_DELETE_ALL = 6;

    /**
     * Request code handed to the phone book add handler and matched in onActivityResult.
     */
    public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 1;

    /**
     * Object responsible for handling contact add on phone book.
     */
    private PhoneBookAdd mPhoneBookAddHandler;

    /**
     * Presence manager listener.
     */
    private ISipPresenceManager.ISipPresenceListener mPresenceListener = new SipPresenceListener();

    /**
     * True only without EXTRA_NUMBER; it enables item buttons, the details context item and
     * opening details on tap.
     */
    private boolean mShowButton;

    /**
     * True only with EXTRA_NUMBER; passed to the adapter so rows show call durations.
     */
    private boolean mShowDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.calllog_title);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        setContentView(R.layout.callslog);

        mMessage = (TextView) findViewById(R.id.calllog_message);
        mInOut = (ImageButton) findViewById(R.id.call_log_filter_in_out);
        mMissed = (ImageButton) findViewById(R.id.call_log_filter_missed);
        DialpadButton.setVippieLikeFont(mMessage);
        registerForContextMenu(getListView());

        Intent i = getIntent();
        mNumber = i.getStringExtra(EXTRA_NUMBER);

        // Both flags are chosen once here and stay fixed for the life of the activity, since the
        // adapter receives them only at construction.
        if (mNumber != null) {
            mShowButton = false;
            mShowDuration = true;
        } else {
            mShowButton = true;
            mShowDuration = false;
        }

        // Item buttons open details for every entry except voicemail, which is recognized by its
        // display name.
        mCallLogListAdapter = new CallsLogListAdapter(this, mShowButton, mShowDuration) {
            @Override
            public void onItemButtonClick(CallsLogEntry cle) {
                if (!isVoicemailEntry(cle)) {
                    details(cle);
                }
            }
        };

        setListAdapter(mCallLogListAdapter);

        setBottomBarOnClicKListeners();

        mCallLog = VippieApplication.getCallLog();

        // Registered here and removed in onDestroy, so contact edits reload the list even while
        // the activity is paused.
        VippieApplication.getContactsRepository().registerListener(this);
        
        // Starts on ALL with the in/out button highlighted; the reload shows the loading message
        // until the first fetch posts its result.
        mViewType = ENTRIES_ALL;
        setBottomButtonSelected(R.id.call_log_filter_in_out);
        reloadEntries(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed; the reload here picks up changes made while paused, so
        // onCreate followed by the first onResume starts two fetches in a row.
        mCallLog.registerListener(this);
        VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mPresenceListener);
        reloadEntries(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mCallLog.unregisterListener(this);
        VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mPresenceListener);
    }

    /**
     * The in/out button shows all calls and the other button shows missed calls; both group
     * adjacent entries and skip the loading message.
     */
    private void setBottomBarOnClicKListeners() {
        
        mInOut.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                setEntries(ENTRIES_ALL, false, true);
                setBottomButtonSelected(R.id.call_log_filter_in_out);
            }
        });

        mMissed.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                setEntries(ENTRIES_MISSED, false, true);
                setBottomButtonSelected(R.id.call_log_filter_missed);
            }
        });
    }


    @Override
    protected void onDestroy() {
        VippieApplication.getContactsRepository().unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Keeps exactly one of the two bottom buttons selected; any other id leaves both unchanged.
     */
    private void setBottomButtonSelected(int id) {        
        switch (id) {
        case R.id.call_log_filter_in_out:
            mInOut.setSelected(true);
            mMissed.setSelected(false);
            break;
        case R.id.call_log_filter_missed:
            mInOut.setSelected(false);
            mMissed.setSelected(true);
            break;
        }    
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        CallsLogEntry entry = mCallLogListAdapter.getCallsLogEntry(position);
        // With a fixed number the tap hands the number to defaultAction; otherwise it opens
        // details unless the entry is voicemail.
        if (!mShowButton) {
            defaultAction(entry.getNumber());
        } else {
            if (!isVoicemailEntry(entry)) {
                details(entry);
            }
        }
    }
    
    /**
     * 
     * @param cle
     * @return true if CallsLogEntry is voicemail entry
     */
    private boolean isVoicemailEntry(CallsLogEntry cle) {
        // Voicemail is recognized only by a display name equal to the call_voicemail_displayname
        // string, so any entry with that same name is treated as voicemail.
        return cle.getDisplayname().equals(getText(R.string.call_voicemail_displayname));        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
                
        boolean foward = true;
        
        switch (keyCode) {
            // BACK never reaches the superclass in either key handler, so the activity's own back
            // handling is skipped and false reports the key as not handled.
            case KeyEvent.KEYCODE_BACK: {
                foward = false;
                break;
            }
            case KeyEvent.KEYCODE_CALL: {
                // The selected position is negative when no row has focus, as in touch mode; the
                // CALL key is then consumed without placing a call.
                int pos =  (getListView()).getSelectedItemPosition();
                if (pos >= 0) {
                    CallsLogEntry cle = (CallsLogEntry)mCallLogListAdapter.getItem(pos);
                    if (cle != null) 
                        makeCall(cle.getNumber());
                }
                foward = true;
                break;
            }
            default:
                foward = super.onKeyDown(keyCode, event);
                break;
                
        }
        
        return foward;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
                
        boolean foward = true;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                foward = false;
                break;
            }
            default:
            foward = super.onKeyUp(keyCode, event);
            break;
        }
        
        return foward;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, MANU_ID_VIEW, Menu.NONE, getResources().getString(R.string.menu_view)).setIcon(
                android.R.drawable.ic_menu_view);

        menu.add(Menu.NONE, MANU_ID_TOTAL_TIME, Menu.NONE, getResources().getString(R.string.menu_total_duration)).setIcon(
                android.R.drawable.ic_menu_info_details);
        
        menu.add(Menu.NONE, MANU_ID_DELETE_ALL, Menu.NONE, getResources().getString(R.string.menu_delete_all)).setIcon(
                android.R.drawable.ic_menu_delete);

        return result;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Total duration is hidden for the missed filter only.
        MenuItem statItem = menu.findItem(MANU_ID_TOTAL_TIME);
        statItem.setVisible(mViewType != ENTRIES_MISSED);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean foward = true;

        switch (item.getItemId()) {
        case MANU_ID_VIEW:
            view();
            break;

        case MANU_ID_TOTAL_TIME:
            totalTime();
            break;

        case MANU_ID_DELETE_ALL:
            deleteAll();
            break;
        
        default:
            foward = super.onOptionsItemSelected(item);
            break;
        }

        return foward;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Menu info that is not adapter info is logged and no menu is built.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(e);
            return;
        }

        CallsLogEntry entry = (CallsLogEntry) getListAdapter().getItem(info.position);
        menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getDisplayname()));

        menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
        
        // Details is offered only in the full log view, matching the tap behaviour.
        if (mShowButton) {
            menu.add(0, MENU_ITEM_DETAILS, 0, R.string.menu_details);
        }
        if (VersionManager.isMessagesSupported()) {
            menu.add(0, MENU_ITEM_SEND_MESSAGE, 0, R.string.menu_send_msg);
        }
        
        // determine if name was returned by CallsLog
        // if not - offer to add to phone book
        Contact contact = VippieApplication.getContactsRepository().fetch(entry.getDisplayname(), true);
        
        // The add item is offered only when the resolved name equals the default contact name
        // string.
        String displayName = VippieApplication.getDisplayName(contact, getString(R.string.contact_name_default));
        String nothing = getString(R.string.contact_name_default); 
        
        if (nothing.equals(displayName)) {
            menu.add(0, MENU_ITEM_ADD, 0, R.string.menu_add_to_phonebook);
        }
        
        // Delete removes this one entry, while delete all removes its whole group through
        // CallsLog.removeGroup.
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
        menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.menu_delete_all);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean foward = true;
        // Options items carry no menu info and go to the superclass, which routes them to
        // onOptionsItemSelected; only context items reach the switch.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            foward = super.onMenuItemSelected(featureId, item);
        } else {

            CallsLogEntry entry = (CallsLogEntry) getListAdapter().getItem(info.position);
            switch (item.getItemId()) {

            case MENU_ITEM_DETAILS:
                if (!isVoicemailEntry(entry)) {
                    details(entry);
                }
                break;

            case MENU_ITEM_DELETE:
                deleteEntry(entry);
                break;

            case MENU_ITEM_CALL:
                // Context calls use the entry's number as a login together with its display name,
                // unlike the CALL key, which goes through handleNumber.
                makeCall(entry.getNumber(), entry.getDisplayname());
                break;

            case MENU_ITEM_SEND_MESSAGE:
                sendMessage(entry.getNumber(), entry.getDisplayname());
                break;
                
            case MENU_ITEM_ADD:
                contactAdd(entry);
                break;

            case MENU_ITEM_DELETE_ALL:
                deleteEntryGroup(entry);
                break;

            default:
                foward = super.onMenuItemSelected(featureId, item);
                break;
            }
        }
        return foward;
    }

    @Override
    public void onCallLogChanged() {
        Log.d("xxx reload Entries in CallsLogActivity!");
        // Reloads without the loading message, so the current list stays visible until new entries
        // arrive; the filter code is kept.
        reloadEntries(false);
    }

    @Override
    public void onContacsChanged() {
        reloadEntries(false);
    }

    /**
     * A null message hides the header; the text is set either way.
     */
    public void setMessage(String message) {
        if (message == null)
            mMessage.setVisibility(View.GONE);
        else
            mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(message);
    }

    /**
     * A zero resource id hides the header.
     */
    public void setMessage(int messageId) {
        if (messageId == 0)
            mMessage.setVisibility(View.GONE);
        else
            mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(messageId);
    }

    /**
     * This helper and the two single-argument ones below build a SipUri with the number as user
     * and display name, pass it to handleNumber with a mode code (0 here, 1 in makeCall, 2 in
     * sendMessage) and recycle it once that call returns.
     */
    private void defaultAction(String number) {
        SipUri sipUri = SipUri.create(number, null, number, "");
        VippieApplication.handleNumber(this, sipUri, 0);
        sipUri.recycle();
    }

    private void makeCall(String number) {
        SipUri sipUri = SipUri.create(number, null, number, "");
        VippieApplication.handleNumber(this, sipUri, 1);
        sipUri.recycle();
    }

    /**
     * Looks up the SIP server for the login; logins beginning with "int" go to makeGsmCall, all
     * others to makeCall.
     */
    private void makeCall(String login, String displayname) {
        SipUri sipUri = SipUri.create(login,
                SipServersManager.getServerForLogin(login),
                displayname,
                "");

        if (login.startsWith("int")) {
            com.dalromex.vcall.VippieApplication.makeGsmCall(this, sipUri);
        } else {
            VippieApplication.makeCall(this, sipUri, true);
        }

        sipUri.recycle();
    }

    private void sendMessage(String number) {
        SipUri sipUri = SipUri.create(number, null, number, "");
        VippieApplication.handleNumber(this, sipUri, 2);
        sipUri.recycle();
    }

    private void sendMessage(String login, String display) {
        SipUri sipUri = SipUri.create(login,
                SipServersManager.getServerForLogin(login),
                display,
                "");

        VippieApplication.sendMessageWithLogin(this, sipUri);

        sipUri.recycle();
    }

    private void setEntries(int type, boolean showDialog, boolean groupNearest){
    	Log.d("xxx mViewType!=type: " + (mViewType!=type));
    	
        // Nothing happens when type equals mViewType, so repeated taps on the same filter do not
        // fetch again; reloadEntries gets past this by setting an invalid code first.
        if (mViewType != type) {
            // mViewType changes right away, before the fetch completes, so the menus reflect the
            // requested filter while it loads.
            mViewType = type;            
            if (showDialog) {
                mCallLogListAdapter.setEntries(null);
                mMessage.setText(R.string.msg_loading);
                mMessage.setVisibility(View.VISIBLE);
            }

            // The lock covers reading and replacing mEntriesFetchThread, so two calls cannot chain
            // onto the same old thread.
            synchronized (this) {            
            	 Log.d("xxx reloading in thread!");
            	Thread old = mEntriesFetchThread;
                // The new task gets the old thread to join, so fetches run one after another and
                // the last one started posts last.
                mEntriesFetchThread = new Thread(new EntriesFetchTask(type, groupNearest, old));
                mEntriesFetchThread.start();
            }
        }
        
    }

    private void details(CallsLogEntry entry) {
    	Contact contact = null;
    	
    	ContactsRepository contactsRepo = VippieApplication.getContactsRepository();
    	// The contact is looked up by the entry's display name, not by its number.
    	contact = contactsRepo.fetch(entry.getDisplayname(), true);
    	
        Intent intent = new Intent(this, com.dalromex.vcall.contacts.ContactInfoActivity.class);

        intent.putExtra("EXTRA_CONTACT_ID", contact.getId());

        intent.putExtra("extra_show_call_log", true);
        // The number offered for adding is the display name, prefixed with 00 for incoming entries
        // that are not ids; see getAddNumberFromEntry.
        intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", getAddNumberFromEntry(entry));
        intent.putExtra("extra_call_log_login", entry.getNumber());
        intent.putExtra("extra_call_log_displayname", entry.getDisplayname());

        // Passes the ids of every call merged into this entry by groupNearestEntries.
        intent.putExtra("extra_call_log_ids", getIdsAsArray(entry.getIdsGroup())); 

        startActivity(intent);
    }

    /**
     * Convert ArrayList<Long> to long table.
     * 
     * @param ids
     * @return array of longs
     */
    private long[] getIdsAsArray(ArrayList<Long> ids) { 
        // Unboxes the ids in order; an empty list gives an empty array.
        long[] returnIds = new long[ids.size()];
        for (int i=0; i<ids.size(); i++) {
            returnIds[i] = ids.get(i).longValue();
        }
        return returnIds;
    }

    private void view() {

        String[] labels = { getResources().getString(R.string.calllog_view_all),
                getResources().getString(R.string.calllog_view_incoming),
                getResources().getString(R.string.calllog_view_outgoing),
                getResources().getString(R.string.calllog_view_missed) };

        // Stays -1 for ENTRIES_INVALID, which leaves no row checked in the dialog.
        int type = -1;

        switch (mViewType) {
        case ENTRIES_ALL:
            type = 0;
            break;

        case ENTRIES_INCOMING:
            type = 1;
            break;

        case ENTRIES_OUTGOING:
            type = 2;
            break;

        case ENTRIES_MISSED:
            type = 3;
            break;

        case ENTRIES_INVALID:
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(CallsLogActivity.this);

        builder.setTitle(R.string.calllog_view);
        // Picking the row that is already checked only closes the dialog, since setEntries ignores
        // an unchanged filter.
        builder.setSingleChoiceItems(labels, type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                    setEntries(ENTRIES_ALL, false, true);
                    break;
                case 1:
                    setEntries(ENTRIES_INCOMING, false, true);
                    break;
                case 2:
                    setEntries(ENTRIES_OUTGOING, false, true);
                    break;
                case 3:
                    setEntries(ENTRIES_MISSED, false, true);
                    break;
                }
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void totalTime() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CallsLogActivity.this);
        // The duration text is computed once when the dialog is built and does not update while it
        // is open.
        builder.setTitle(R.string.calllog_total_duration).setMessage(getTotalTime()).setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteEntry(CallsLogEntry entry) { 
        // Removes only this entry, not the rest of its group; deleteEntryGroup removes the group.
        mCallLog.remove(entry);
    }
    
    private void deleteEntryGroup(CallsLogEntry entry) { 
        mCallLog.removeGroup(entry);
    }

    /**
     * The confirmation cannot be dismissed with back or by touching outside; on yes it removes the
     * entries of the current filter and reloads without the loading message.
     */
    private void deleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CallsLogActivity.this);

        builder.setMessage(R.string.calllog_confimr_delete_all).setCancelable(false)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        removeCurrentEntries();
                        reloadEntries(false);
                    }
                }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Uses the same type codes as the fetch task (0 incoming, 1 outgoing, 2 missed) and the same
     * mNumber, so deletion matches what the current filter shows; ENTRIES_INVALID removes nothing.
     */
    private void removeCurrentEntries() {
        switch (mViewType) {
        case ENTRIES_ALL:
            mCallLog.remove(mNumber);
            break;

        case ENTRIES_INCOMING:
            mCallLog.remove(0, mNumber);
            break;

        case ENTRIES_OUTGOING:
            mCallLog.remove(1, mNumber);
            break;

        case ENTRIES_MISSED:
            mCallLog.remove(2, mNumber);
            break;
        }
    }

    private String getTotalTime() {
        // The total comes from the latest fetch and covers every fetched entry before grouping.
        long time = mCallLogListAdapter.getTotalTime();

        // Treats the total as seconds: 3725 gives 1 hour with 125 left, then 2 minutes and 5
        // seconds, formatted as 01:02:05. Hours are not wrapped, so 90000 gives 25:00:00.
        int hours = (int) (time / 3600L);

        time = time % 3600L;

        int minutes = (int) (time / 60L);
        int seconds = (int) (time % 60L);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Force view entries reload.
     * 
     * @param showDialog
     *            show loading message during reload.
     */
    private void reloadEntries(boolean showDialog) {
        int current = mViewType;
        // Setting ENTRIES_INVALID makes setEntries see a change, so the current filter is fetched
        // again and kept.
        mViewType = ENTRIES_INVALID;
        setEntries(current, showDialog, true);
    }

    private void contactAdd(CallsLogEntry entry) {        
        if (entry != null) {
            String number = getAddNumberFromEntry(entry);
            boolean isId = SipContactsSynchronizationManager.isVippieId(number);
            // Numbers for which isVippieId holds get phone type 6, all others type 3.
            int type = isId ? 6 : 3;
            
            AndroidContact androidContact = new AndroidContact();
            AndroidContact.addPhone(androidContact, number, type);
            // The handler is stored so onActivityResult can pass the picked contact back to the
            // same object.
            mPhoneBookAddHandler = PhoneBookAddHandlerFactory.getPhoneBookAddHandler(androidContact);
            mPhoneBookAddHandler.performAdd(this, REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
        }
    }

    /**
     * Returns number value for specified call log entry.
     * If an international prefix is needed, the number is returned with it.
     *  
     * @param entry call log entry.
     * @return number value
     */
    private String getAddNumberFromEntry(CallsLogEntry entry) {
        // Built from the display name, not from the entry's number.
        String number = entry.getDisplayname();
        String prefix = "00";
        String displayname = entry.getDisplayname();
        
        // For example, an incoming entry shown as 4812345 that is not an id becomes 004812345;
        // outgoing entries and ids are returned unchanged.
        if (needInternationalPrefix(entry)) {
            number = prefix + displayname;
        }
        
        return number;
    }

    /**
     * Returns true if international prefix should be added before displayname.
     * 
     * @param entry
     * @return true international prefix should be added before displayname
     */
    private boolean needInternationalPrefix(CallsLogEntry entry) {
        return isIncoming(entry.getType()) && !SipContactsSynchronizationManager.isVippieId(entry.getDisplayname());
    }


    private boolean isIncoming(int type) {
        // Types 0 and 2 are the codes the fetch task uses for the incoming and missed filters.
        return ((type == 0) || (type == 2));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
            // The handler is null if no add was started since creation, and the result is then
            // ignored.
            if (mPhoneBookAddHandler != null) {                
                mPhoneBookAddHandler.handleContactPicked(this, resultCode, data);
            }
            break;

        default:
            break;
        }

    }

    /**
     * Runs one fetch on a worker thread; it reads mType, mGroupNearest and mNumber and hands its
     * result back through mHander instead of touching views.
     */
    private class EntriesFetchTask implements Runnable {

        private int mType;

        private Thread mPreviousThread;

        private boolean mGroupNearest;

        public EntriesFetchTask(int type, boolean groupNearest, Thread previousThread) {
            mType = type;
            mGroupNearest = groupNearest;
            mPreviousThread = previousThread;
        }

        public void run() {
            waitForPreviousThreadToFinish();
            // Stays null for a type not listed below; an empty collection is still posted, which
            // shows the empty-list message.
            CallsLogEntry[] entries = null;
            switch (mType) {
            case ENTRIES_ALL:
                entries = mCallLog.fetch(mNumber);
                break;
            case ENTRIES_INCOMING:
                entries = mCallLog.fetch(0, mNumber);
                break;
            case ENTRIES_OUTGOING:
                entries = mCallLog.fetch(1, mNumber);
                break;
            case ENTRIES_MISSED:
                entries = mCallLog.fetch(2, mNumber);
                break;
            }

            // The total is summed before grouping, so merged entries still count toward it.
            long totalTime = 0;
            if (entries != null) {
                totalTime = calculateTotalTime(entries);

                // call only if need to group
                if (mGroupNearest && entries.length > 0) {
                    // Grouping needs at least one entry, since it starts from entries[0].
                    entries = groupNearestEntries(entries);
                }
            }

            CallsLogListAdapter.CallsLogEntryCollection cleCollection = new CallsLogListAdapter.CallsLogEntryCollection(entries, totalTime);
            // Sending through the handler moves the result to the handler's thread, where the
            // adapter is updated.
            Message m = mHander.obtainMessage(MSG_SET_ENTRIES_EXT, cleCollection);
            mHander.sendMessage(m);

        }

        /**
         * Calculates total time of calls based on specified entries.
         * 
         * @param entries entries for which total time should be calculated.
         * @return total time
         */
        private long calculateTotalTime(CallsLogEntry[] entries) {
            long time = 0L;
            if (entries != null) {
                for (CallsLogEntry entry : entries) {
                    time += entry.getDuration();
                }
            }
            return time;
        }

        /**
         * Waits for finishing previous thread.
         */
        private void waitForPreviousThreadToFinish() {
            if (mPreviousThread != null) {
                try {
                    // An interrupted wait is printed and the fetch goes ahead without waiting
                    // further.
                    mPreviousThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Groups nearest entries.
         * 
         * @param entries entries to group
         * @return entries grouped
         */
        private CallsLogEntry[] groupNearestEntries(CallsLogEntry[] entries) {     
            // Merges only adjacent entries with the same number: for numbers A, A, B, A the result
            // is A (count 2), B (count 1), A (count 1). The kept objects are the fetched ones, so
            // group counts and ids are added to them in place.
            int tempEntriesCount = 0;
            CallsLogEntry[] tempEntries = new CallsLogEntry[entries.length];
            
            tempEntries[0] = entries[0];
            tempEntries[0].incrementGroupCount();
            tempEntries[0].addIdToGroup(entries[0].getId());
            tempEntriesCount++;
            
            for (int i=1; i<entries.length; i++) { 

                // previous entry has the same number as current entry - increment group count                
                if (tempEntries[tempEntriesCount - 1].getNumber().equals(entries[i].getNumber())) {
                    tempEntries[tempEntriesCount - 1].incrementGroupCount();
                    tempEntries[tempEntriesCount - 1].addIdToGroup(entries[i].getId());
                    
                } else {
                    // A new number starts a new group holding its own id.
                    tempEntries[tempEntriesCount] = entries[i];
                    tempEntries[tempEntriesCount].incrementGroupCount();
                    tempEntries[tempEntriesCount].addIdToGroup(entries[i].getId());
                    tempEntriesCount++;
                }
                
            }
            
            // prepare exactly tempEntriesCount size table
            CallsLogEntry[] entrys = new CallsLogEntry[tempEntriesCount];
            for (int i=0; i<tempEntriesCount; i++) { 
                entrys[i] = tempEntries[i];
            }
            
            return entrys;
        }

		
    }

    /**
     * Presence manager listener.
     */
    private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

        @Override
        public void onPresenceChanged(SipUri contact, int presenceType, String presenceDesc) {
            // Posting makes the adapter refresh on the handler's thread rather than on the thread
            // that delivered the presence change.
            mHander.post(new Runnable() {
                public void run() {
                    mCallLogListAdapter.notifyDataSetChanged();
                }
            });            
        }

        @Override
        public void onPresenceSubscriptionRequestPermissionChanged(SipUri contact, int presenceType) {

        }

        @Override
        public void onPresenceHasAlc(SipUri contact, String alc) {

        }
        
        @Override
        public void onAllPresencesChanged() {
            mHander.post(new Runnable() {
                public void run() {
                    mCallLogListAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, which is the main thread.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SET_ENTRIES: {
                CallsLogEntry[] entries = (CallsLogEntry[]) msg.obj;
                mCallLogListAdapter.setEntries(entries);
                updateMessage(entries);
                break;
            }
            case MSG_SET_ENTRIES_EXT: {
                CallsLogListAdapter.CallsLogEntryCollection coll = (CallsLogListAdapter.CallsLogEntryCollection) msg.obj;
                // setEntriesExt stores both the entries and the total time, and getTotalTime later
                // reads that total from the adapter.
                mCallLogListAdapter.setEntriesExt(coll);
                updateMessage(coll.getEntries());
                break;
            }
               
            }
        }

        /**
         * Update empty view message.
         * Show the empty list message if there are no entries,
         * or the display name of the number if there are entries and a number is specified. 
         * 
         * @param entries
         */
        private void updateMessage(CallsLogEntry[] entries) {
            // A null array counts as empty and shows the empty-list message.
            if ((entries != null) && (entries.length > 0)) {
                if (mNumber != null)  {
                    setMessage(VippieApplication.getDisplayName(mNumber));
                } else {
                    setMessage((String)null);
                }
            } else {
                setMessage(R.string.calllog_empty_list);
            }
        }
    };
}
