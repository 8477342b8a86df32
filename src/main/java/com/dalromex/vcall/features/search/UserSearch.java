/*
 * Classifies a free-text query as an email, a phone number or a user id and posts it as one form
 * field to the search web service on a new thread. The JSON array reply is parsed into FoundUser
 * objects and handed to the IUserSearch callback method that matches the query type. Avatar
 * downloads for those users are then queued as messages on a handler bound to a looper from
 * LooperCreator, and each handled download asks the callback to refresh its view. Callback methods
 * are invoked from the search thread or from that looper, so the receiver cannot assume which
 * thread calls it. destroy() quits the looper, after which queued downloads no longer run.
 */
package com.dalromex.vcall.features.search;

import android.os.Handler;
import android.os.Message;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.EmailValidator;
import com.dalromex.vcall.util.LooperCreator;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearch {

	public static final String SEARCH_WS_LINK = "https://api.example/search.ashx";

	/**
	 * Each type value is also the POST parameter name, and the same value picks which callback
	 * method receives the results.
	 */
	public static final String SEARCH_ALL = "q";
	public static final String SEARCH_VIPPIE = "un";
	public static final String SEARCH_EMAIL = "em";
	public static final String SEARCH_NUMBER = "pn";

	private IUserSearch mUserSearchCallback;

	/**
	 * Message codes handled by mHandler; for the two download codes, obj carries the user's login
	 * as a String.
	 */
	private static final int MESSAGE_DOWNLOAD_TEMP = 1;
	private static final int MESSAGE_UPDATE = 2;
	private static final int MESSAGE_DOWNLOAD = 3;

	private static final int VIEW_UPDATE_DELAY = 1000;

	/**
	 * A Looper handles its messages one at a time in queue order, so avatar downloads run
	 * sequentially on the looper's thread rather than on the search thread.
	 */
	private Handler mHandler = new Handler(new LooperCreator().getLooper()) {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case MESSAGE_DOWNLOAD_TEMP:
					Log.d("xxx Handler started, downloading temp Avatar");
					VippieApplication.getSipManager().getAvatarsManager().getTempThumbnailAvatar((String) message.obj);
					sheduleViewUpdateMessage();
					break;

				case MESSAGE_UPDATE:
					Log.d("xxx Update View");
					mUserSearchCallback.onUpdateView();
					break;

				case MESSAGE_DOWNLOAD:
					Log.d("xxx Handler started, downloading Avatar");
					VippieApplication.getSipManager().getAvatarsManager().getAvatar((String) message.obj);
					sheduleViewUpdateMessage();
					break;

				default:
					break;
			}
		}
	};

	public UserSearch(IUserSearch usersListReturn) {
		mUserSearchCallback = usersListReturn;
	}

	/**
	 * Search by text
	 * 
	 * @param searchText
	 */
	public void search(String searchText) {
		// Example: "+48 123-456" cleans to "48123456", which is all digits, so the text is typed
		// as a number and normalized with prepareNumber before it is sent.
		String type = getTypeForText(searchText);
		if (SEARCH_NUMBER.equals(type)) {
			searchText = SipContactsSynchronizationManager.prepareNumber(searchText);
		}
		search(searchText, type);
	}

	/**
	 * Direct search - with search types, the request runs on a separate thread
	 * 
	 * @param searchText
	 * @param type
	 */
	protected void search(final String searchText, final String type) {
		final String webServiceAddress = SEARCH_WS_LINK;
		// Each call starts its own thread with no cancellation, so results of overlapping searches
		// may reach the callback in any order.
		Thread searchThread = new Thread() {
			@Override
			public void run() {
				String answerString = null;
				// The request body holds one pair, with the type as key and the query as value,
				// for example "pn" and the prepared number.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair(type, searchText));
				FastPostHttp fastPostowanie = new FastPostHttp();
				// On any exception answerString stays null, and handleSearchResponse turns that
				// into onError.
				try {
					answerString = fastPostowanie.request(nameValuePairs, webServiceAddress);
				} catch (Exception e) {
					Log.e("Error deactivating account ", e);
				}
				handleSearchResponse(type, answerString);
				Log.d("Response: \n" + answerString);
			}
		};
		searchThread.start();
	}

	private void handleSearchResponse(String type, String answerString) {
		// A non-JSON reply still counts as a response: it parses to an empty list and is reported
		// as an empty result, not as an error.
		if (StringUtils.isNullOrEmpty(answerString)) {
			mUserSearchCallback.onError();
		} else {
			ArrayList<FoundUser> foundList = parseUserSearchData(answerString);
			handleSearchResponseByType(type, foundList);

			// With several results only temporary thumbnails are queued, with exactly one the full
			// avatar is queued, and with none nothing is queued.
			if (foundList.size() > 1) {
				sheduleAvatarsDownload(foundList);
			} else if (foundList.size() == 1) {
				sheduleAvatarDownload(foundList.get(0));
			}
		}
	}

	/**
	 * A type that matches none of the four constants reaches no callback at all.
	 */
	private void handleSearchResponseByType(String type, ArrayList<FoundUser> foundList) {
		if (SEARCH_ALL.equals(type)) {
			mUserSearchCallback.onUsersFound(foundList);
		} else if (SEARCH_EMAIL.equals(type)) {
			mUserSearchCallback.onEmail(foundList);
		} else if (SEARCH_NUMBER.equals(type)) {
			mUserSearchCallback.onNumber(foundList);
		} else if (SEARCH_VIPPIE.equals(type)) {
			mUserSearchCallback.onVippieId(foundList);
		}
	}

	/**
	 * Shedule avatar download for passed user
	 * 
	 * @param foundUser
	 */
	public void sheduleAvatarDownload(FoundUser foundUser) {
		// Both kinds of pending download are dropped first, so only this user's avatar is fetched
		// next.
		mHandler.removeMessages(MESSAGE_DOWNLOAD);
		mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
		getAvatar(foundUser);
	}

	private void sheduleAvatarsDownload(ArrayList<FoundUser> foundList) {
		// Only pending thumbnail messages are dropped; a full-avatar download that is already
		// queued stays in the queue.
		mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
		getTempAvatars(foundList);
	}

	/**
	 * Geting type of this text query
	 * 
	 * @param searchText
	 *        user's query
	 * @return
	 *         type
	 */
	private String getTypeForText(String searchText) {
		// The email test runs first. The digit test runs on the text with every non-alphanumeric
		// character stripped, so spaces, dashes and plus signs don't prevent a number match.
		if (EmailValidator.isValidEmail(searchText)) {
			// it can be correct email
			return SEARCH_EMAIL;
		} else {
			// after removing non alphanumeric characters only digits are left
			if (cleanString(searchText).matches("\\d+")) {
				return SEARCH_NUMBER;
			} else {
				// all other possibilities
				return SEARCH_VIPPIE;
			}
		}
	}

	private String cleanString(String searchText) {
		// Only ASCII letters and digits are kept; any other character, including non-ASCII digits,
		// is removed.
		return searchText.replaceAll("[^a-zA-Z0-9]", "");
	}

	/**
	 * Parse Json to a list of users found
	 * 
	 * @param response
	 * @return
	 */
	private ArrayList<FoundUser> parseUserSearchData(String response) {
		// Returns an empty list rather than null when the reply is not a JSON array; a row that
		// fails to parse is logged and skipped while the remaining rows are still read.
		ArrayList<FoundUser> list = new ArrayList<FoundUser>();
		JSONArray foundUsers;
		try {
			foundUsers = new JSONArray(response);
			for (int i = 0; i < foundUsers.length(); i++) {
				try {
					JSONObject foundUserRow = foundUsers.getJSONObject(i);
					FoundUser foundUser = new FoundUser(foundUserRow);
					list.add(foundUser);
				} catch (Exception e) {
					Log.e("UserSearch: error parsing found user as JsonObject", e);
				}
			}
		} catch (JSONException e) {
			Log.e("UserSearch: error parsing response as JsonArray", e);
		}
		return list;
	}

	/**
	 * Sheduling temp thumbnails download for all users having an avatar
	 * 
	 * @param foundList
	 */
	private void getTempAvatars(ArrayList<FoundUser> foundList) {
		for (FoundUser user : foundList) {
			// Only users whose file flag is set and whose login is not -1 get a download, queued
			// as one message per user.
			if (user.isFileExist() && user.getLogin() != -1) {
				String login = String.valueOf(user.getLogin());
				sheduleTempThumbnailDownload(login);
			}
		}
	}

	/**
	 * Getting single user avatar
	 * 
	 * @param user
	 */
	private void getAvatar(FoundUser user) {
		if (user.isFileExist() && user.getLogin() != -1) {
			String login = String.valueOf(user.getLogin());
			sheduleUserAvatarDownload(login);
		}
	}

	/**
	 * Shedule temp avatar download
	 * 
	 * @param login
	 */
	private void sheduleTempThumbnailDownload(String login) {
		// obtainMessage takes a Message from the system pool and sets the code and the login as
		// obj in one call.
		Message message = mHandler.obtainMessage(MESSAGE_DOWNLOAD_TEMP, login);
		mHandler.sendMessage(message);
	}

	/**
	 * Shedule user avatar download
	 * 
	 * @param login
	 */
	private void sheduleUserAvatarDownload(String login) {
		Message message = mHandler.obtainMessage(MESSAGE_DOWNLOAD, login);
		mHandler.sendMessage(message);
	}

	/**
	 * Notify the callback that the view should be updated
	 */
	private void sheduleViewUpdateMessage() {
		// Runs on the handler's thread after each download, so onUpdateView is called once for
		// every avatar handled.
		Log.d("Shedule View Update!");
		mUserSearchCallback.onUpdateView();
	}

	public void destroy() {
		// After quit the looper stops handling messages, including any still queued, so this
		// instance should not be used for further downloads.
		mHandler.getLooper().quit();
	}

	/**
	 * Test Web Api connector returning fixed answers
	 */
	private class UserSearchWebapiMock {

		/**
		 * Returns fixed JSON for three specific inputs and "nf" for any other email or digit
		 * string. For any other text it starts a real search and returns null. Unlike
		 * getTypeForText, the digit test here runs on the raw text, without cleaning.
		 */
		public String request(String searchText) {
			String answerString = null;
			if (EmailValidator.isValidEmail(searchText)) {

				if (searchText.equals("a@a.a")) {
					answerString = "[{\"l\": 1234," + "\"fn\": \"Jan\"," + "\"ln\": \"jan\"," + "\"em\": \"user@mail.example\","
							+ "\"pn\": \"1221342345345\"," + "\"un\": \"user name\"," + "\"os\": \"and\"," + "\"co\": \"Poland\","
							+ "\"ci\": \"Warszawa\"," + "\"fe\": \"0\"," + "\"ts\": \"1900-01-01T00:00:00\"" + "}]";
				} else {
					answerString = "nf";
				}
			} else {
				if (searchText.matches("\\d+")) {
					if (searchText.equals("12345")) {
						answerString = "[{\"l\": 1234," + "\"fn\": \"Jan\"," + "\"ln\": \"jan\"," + "\"em\": \"user@mail.example\","
								+ "\"pn\": \"1221342345345\"," + "\"un\": \"user name\"," + "\"os\": \"and\"," + "\"co\": \"Poland\","
								+ "\"ci\": \"Warszawa\"," + "\"fe\": \"0\"," + "\"ts\": \"1900-01-01T00:00:00\"" + "}]";
					} else {
						answerString = "nf";
					}
				} else {
					if (searchText.equals("vippieid")) {
						answerString = "[{\"l\": 1234," + "\"fn\": \"Jan\"," + "\"ln\": \"jan\"," + "\"em\": \"user@mail.example\","
								+ "\"pn\": \"1221342345345\"," + "\"un\": \"user name\"," + "\"os\": \"and\"," + "\"co\": \"Poland\","
								+ "\"ci\": \"Warszawa\"," + "\"fe\": \"0\"," + "\"ts\": \"1900-01-01T00:00:00\"" + "}]";
					} else {
						UserSearch.this.search(searchText);
					}
				}
			}
			return answerString;
		}
	}
}
