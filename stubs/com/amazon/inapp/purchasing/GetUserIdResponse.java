/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.inapp.purchasing): the answer
 * to a user id request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final String mRequestId;
	private final GetUserIdRequestStatus mStatus;

	GetUserIdResponse(String requestId, GetUserIdRequestStatus status) {
		mRequestId = requestId;
		mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}

	@Override
	public String toString() {
		return "GetUserIdResponse(" + mRequestId + ", " + mStatus + ")";
	}
}
