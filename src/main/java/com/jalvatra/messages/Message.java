/*
 * Holds one message's data, keeping its direction, read, sent and delivered flags as bits of a
 * single status int that setBits and clearBits change. Static helpers build and parse confirmation
 * marks embedded in text, of the forms "~[ID:x]" and "~[CONF:x]". getConfirmationId derives an id
 * from the numeric id or, failing that, from the body.
 */
package com.jalvatra.messages;

import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Date;
import java.util.UUID;

public class Message {
	public static class Type{
		public static final int SMS = 0;
		public static final int XMPP = 1;
	}
	
	public static class Status{
		/**
		 * The flags are distinct powers of two so they combine in one int; an outgoing message
		 * that is sent and delivered has status 1|4|8 = 13.
		 */
		public static final int DIRECTION = 1;	//bit set means outgoing, cleared means incoming
		public static final int READ = 2;
		public static final int SENT = 4;
		public static final int DELIVERED = 8;
	}
	
	public static final int DIRECTION_INCOMING = 0;
	public static final int DIRECTION_OUTGOING = 1;
	
	public static class AttachmentType{
		public static final int EMPTY = -1;
		public static final int IMAGE = 0;
		public static final int VIDEO = 1;
		public static final int AUDIO = 2;
		public static final int LOCATION = 3;
		public static final int UNKNOWN = 4;
	}
	
	private int mType;
	private String mAddress;
	private String mLogin;
	private String mBody;
	private Date mDate;
	private int mStatus;
	private long mId;
	private int mAttachmentType;
	private String mVippieConfirmationId;
	
	/**
	 * The %s is replaced with the id, so outgoing id "abc" becomes "~[ID:abc]".
	 */
	public static final String incomingConfirmationIdFormat = "~[CONF:%s]";
	public static final String outgoingConfirmationIdFormat = "~[ID:%s]";
	
	/**
	 * "~[ID:" does not occur inside "~[CONF:", so each parser finds only its own kind of mark.
	 */
	public static final String idMark = "~[ID:";
	public static final String idConfMark = "~[CONF:";
	
	public static final String idCloseMark = "]";
	
	protected Message(long id, int type, String address, String login, String body, Date date, int status, int attachmentType, String vippieConfId){
		mId = id;
		mType = type;
		mAddress = address;
		mLogin = login;
		mBody = body;
		mDate = date;
		mStatus = status;
		mAttachmentType = attachmentType;
		
		mVippieConfirmationId = vippieConfId;
	}
	
	public long getId(){
		return mId;
	}
	
	public void setId(long id){
		mId = id;
	}
	
	public int getType(){
		return mType;
	}
	
	protected void setType(int type){
		mType = type;
	}	
	
	public String getAddress(){
		return mAddress;
	}
	
	protected void setAddress(String address){
		mAddress = address;
	}
	
	public String getLogin(){
		return mLogin;
	}
	
	protected void setLogin(String login){
		mLogin = login;
	}
	
	public String getBody(){
		return mBody;
	}
	
	protected void setBody(String body){
		mBody = body;
	}
	
	public Date getDate(){
		return mDate;
	}
	
	public void setDate(Date date){
		mDate = date;
	}
	
	public int getStatus(){
		return mStatus;
	}
	
	/**
	 * Replaces every bit at once, including the direction bit, unlike the setAs methods, which
	 * change a single flag.
	 */
	protected void setSatus(int status){
		mStatus = status;
	}
		
	public boolean isRead(){
		return ((mStatus & Status.READ) != 0);
	}
	
	public void setAsRead(boolean read){
		if(read){
			mStatus = setBits(mStatus, Status.READ);
		}
		else{
			mStatus = clearBits(mStatus, Status.READ);
		}
	}
	
	public boolean isSent(){
		return ((mStatus & Status.SENT) != 0);
	}
	
	public void setAsSent(boolean sent){
		if(sent){
			mStatus = setBits(mStatus, Status.SENT);
		}
		else{
			mStatus = clearBits(mStatus, Status.SENT);
		}
	}
	
	public boolean isDelivered(){
		return ((mStatus & Status.DELIVERED) != 0);
	}
	
	public void setAsDelivered(boolean delivered){
		if(delivered){
			mStatus = setBits(mStatus, Status.DELIVERED);
		}
		else{
			mStatus = clearBits(mStatus, Status.DELIVERED);
		}
	}
	
	protected int setBits(int status, int flagToHandle){
		return status | flagToHandle;
	}
	
	/**
	 * Example: clearing SENT (4) from status 13 gives 13 & ~4 = 9, which leaves direction and
	 * delivered set.
	 */
	protected int clearBits(int status, int flagToClear){
		return status & (~flagToClear);
	}
	
	public int getDirection(){
		// Example: status 13 has bit 1 set, so the message is outgoing; status 2 (read only) is
		// incoming.
		return (mStatus & Status.DIRECTION) != 0 ? DIRECTION_OUTGOING : DIRECTION_INCOMING;
	}
	
	@Override 
	public String toString() {
		return String.format("id: %d address: %s body: %s isRead: %b isSent: %b",
							 mId, mAddress, mBody, isRead(), isSent());
	}

	public static int determineMessageTypeFromUriScheme(Uri remoteUri) {
		// Any scheme other than "xmpp", including a null scheme, yields SMS.
		return "xmpp".equals(remoteUri.getScheme()) ? Message.Type.XMPP : Message.Type.SMS;
	}
	
	public String getConfirmationId(){
		String result;
		// A zero or negative id falls back to the body's hash, which may be negative, and any two
		// messages with equal bodies get the same value.
		if(mId > 0){
			result = String.valueOf(mId);
		}
		else {
			Log.w("Confirmation id calculated from message body");
			result = String.valueOf(mBody.hashCode());
		}
		return result;
	}
	
	public int getAttachmentType() {
		return mAttachmentType;
	}
	
	
	
	public static String createOnOutgoingMessageConfirmationId() {
		return createOnOutgoingMessageConfirmationId("");
	}
	
	public static String createOnOutgoingMessageConfirmationId(String originalBody) {
		// A non-empty argument is placed in the mark verbatim; only the empty string triggers a
		// random token.
		if (!"".equals(originalBody)){
			return String.format(outgoingConfirmationIdFormat, originalBody);
		}
		// Takes characters 2 to 7 of a random UUID string, six hex characters, so the result looks
		// like "~[ID:" plus six characters plus "]".
		String UUIDPartTrimmed = UUID.randomUUID().toString().substring(2, 8);
		return  String.format(outgoingConfirmationIdFormat, UUIDPartTrimmed); 
	}
	
	public static String createOnIncomingMessageConfirmationId(String idToConfirm) {
		return  String.format(incomingConfirmationIdFormat, idToConfirm); 
	}
	
	public static String getVippieConfId(String message) {
		// Returns the text between the first "~[CONF:" and the next "]" after it, for example
		// "hi~[CONF:42]" gives "42"; it returns "" when either mark is missing.
		int startIndex = message.indexOf(idConfMark);
		if (startIndex == -1){
			return "";
		}
		int endIndex   = message.indexOf(idCloseMark, startIndex);
		if (endIndex == -1){
			return "";
		}
		
		return message.substring(startIndex+idConfMark.length(), endIndex);
	}
	
	public static String getVippieIDId(String message) {
		// Works the same way for the ID mark: "~[ID:7]hello" gives "7".
		int startIndex = message.indexOf(idMark);
		if (startIndex == -1){
			return "";
		}
		int endIndex   = message.indexOf(idCloseMark, startIndex);
		if (endIndex == -1){
			return "";
		}
		
		return message.substring(startIndex+idMark.length(), endIndex);
	}
	
	public String getRawVippieIDid(){
		return getVippieIDId(mVippieConfirmationId);
	}
	
	
	public static String trimConfirmationMark(String message) {
		String result = message;
		
		// Drops everything up to and including the "]" that follows the first ID mark, so
		// "~[ID:7]hello" becomes "hello". Text before the mark is dropped too.
		int endIndex   = message.indexOf(idMark);
		
		if (endIndex != -1){
			endIndex = message.indexOf(idCloseMark, endIndex) + 1;
			result = "";
			try{
				result = message.substring(endIndex);
			}
			catch (Exception e) {
				result = "";
			}
		}
		
		return result;
	}
	
	public boolean containVippieConfirmation(){
		// Null means the constructor received no confirmation string.
		return mVippieConfirmationId != null;
	}
	
	public String getVippieConfirmationId(){
		return mVippieConfirmationId;
	}
}
