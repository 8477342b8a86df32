/*
 * Callbacks for a user search: start, end, error, found users one at a time or as lists, and view
 * refresh.
 */
package com.dalromex.vcall.features.search;

import java.util.ArrayList;

public interface IUserSearch {

	void onStart();
	void onEnd();
	void onError();

	void onUsersFound(ArrayList<FoundUser> users);

	void onFoundUserAdd(FoundUser user);

	void onUpdateView();

	void onEmail(ArrayList<FoundUser> array);

	void onNumber(ArrayList<FoundUser> array);

	void onVippieId(ArrayList<FoundUser> array);
}
