/*
 * Models a contact as an id, a display name and an ordered list of Phone entries, each pairing a
 * Uri with a type constant. A current-phone index points into that list; getCurrentPhone and
 * getCurrentPhoneWithoutSip read it, and either setCurrentPhone overload moves it. At most one
 * SIP-typed phone is kept up to date by setSipUri, which edits it in place or inserts it at the
 * front. Contacts compare and hash by id alone, while phones compare by type and Uri.
 */
package com.jalvatra.contacts;

import com.dalromex.vcall.service.xmpp.XmppUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    
    /**
     * Held by every contact built here until a subclass or repository assigns a real id.
     */
    public static final int ID_INVALID = -1;
	protected List<Phone> mPhones;
	protected String mDisplayName;
	protected long mId;
	/**
	 * An index into mPhones that is not range-checked when set; getters return null when it falls
	 * outside the list.
	 */
	private int mCurrentPhone = 0;
	private Object mTag;

	protected Contact() {
		mPhones = new ArrayList<Phone>(6);
		mId = ID_INVALID;
	}

	public Contact(String number, String displayname) {
		mPhones = new ArrayList<Contact.Phone>(6);
		// Type -1 equals Phone.TYPE_OTHER, so createUriByType takes its default branch and parses
		// the number as a SIP URI.
		Phone phone = new Phone(number, -1);
		mPhones.add(phone);
		mDisplayName = displayname;
		mId = ID_INVALID;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getPhonesCount() {
		return mPhones.size();
	}
	
	/**
	 * Counts phones whose type equals the given constant; for example, two TYPE_MOBILE entries and
	 * one TYPE_HOME give 2 for TYPE_MOBILE.
	 */
	public int getPhonesCount(int searchedType) {
		int count = 0;
		for(Phone p: mPhones) {
			if (p.getType() == searchedType) {
				count++;
			}
		}
		return count;
	}

	public List<Phone> getPhones() {
		return mPhones;
	}

	public long getId() {
		return mId;
	}

	public void setTag(Object object) {
		mTag = object;
	}

	public Object getTag() {
		return mTag;
	}

	public static class Phone {
		public final static int TYPE_OTHER = -1;
		public final static int TYPE_SIP_URI = 1;
		public final static int TYPE_HOME = 2;
		public final static int TYPE_MOBILE = 3;
		public final static int TYPE_WORK = 4;
		public final static int TYPE_XMPP = 5;
		public final static int TYPE_VIPPIE_ID = 6;
		Uri mUri;
		int mType;

		Phone(String number, int type) {
			// Builds the Uri from the type first, so the type decides whether a SIP or an XMPP
			// parser reads the number.
			this(createUriByType(number, type), type);
		}

		public Phone(Uri uri, int type) {
			mUri = uri;
			mType = type;
		}

		public int getType() {
			return mType;
		}

		public Uri getUri() {
			return mUri;
		}
		
		/**
		 * Only TYPE_XMPP uses XmppUri; every other type, including SIP, goes through SipUri.parse,
		 * where "" + number turns a null number into the text "null".
		 */
		private final static Uri createUriByType(String number, int type) {
			Uri uri;
			switch(type) {
			case TYPE_SIP_URI:
				uri = SipUri.parse("" + number);
				break;
			case TYPE_XMPP:
				uri = XmppUri.parse(number);
				break;
			default:
				uri = SipUri.parse("" + number);
			}
			return uri;
		}
		
		/**
		 * Two phones are equal only when both type and Uri match; hashCode uses the Uri alone,
		 * which stays consistent with this.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof Phone) {
				result = o == this;
				if (!result) {
					Phone p = (Phone)o;
					result = p.mType == mType && p.mUri.equals(mUri);  
				}
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			return mUri.hashCode();
		}
		
		/**
		 * SIP, work, XMPP and the remaining id types are not counted as callable here.
		 */
		public boolean isCallablePhone() {
			return mType == TYPE_HOME || mType == TYPE_MOBILE || mType == TYPE_OTHER;
		}
	}

	/**
	 * Any int is accepted; an out-of-range value makes getCurrentPhone and
	 * getCurrentPhoneWithoutSip return null.
	 */
	public void setCurrentPhone(int curent) {
		mCurrentPhone = curent;
	}

	/**
	 * Sets the index of the first phone whose Uri equals the argument; if none matches, the
	 * current index stays as it was.
	 */
	public void setCurrentPhone(Uri uri) {
		int position = -1;
		for (Phone p: mPhones) {
			position++;
			if (p.getUri().equals(uri)) {
				mCurrentPhone = position;
				break;
			}
		}
	}

	public Phone getCurrentPhone() {
		if (mCurrentPhone >= 0 && mCurrentPhone < mPhones.size()) {
			return mPhones.get(mCurrentPhone);
		} else {
			return null;
		}
	}
	
	/**
	 * Scans forward from the current index and returns the first non-SIP phone; for example,
	 * phones [SIP, HOME] with index 0 yield the HOME entry, and a list with only SIP entries from
	 * there on yields null.
	 */
	public Phone getCurrentPhoneWithoutSip() {
		if (mCurrentPhone >= 0 && mCurrentPhone < mPhones.size()) {
			for(int tempCurrent = mCurrentPhone; tempCurrent < mPhones.size(); tempCurrent++) {
				if (mPhones.get(tempCurrent).getType() != Phone.TYPE_SIP_URI) {
					return mPhones.get(tempCurrent); 
				}
			}
		}
		return null;
	}

    protected void addPhone(String number, int type) {
        Phone p = new Phone(number, type);
        // Locks the list so the contains check and the add happen together, which keeps duplicate
        // phones (same type and Uri) out.
        synchronized (mPhones) {
            if (!mPhones.contains(p)) {
                mPhones.add(p);
            }
        }
    }

	/**
	 * Replaces the Uri of the first SIP-typed phone in place; when there is none, a new SIP phone
	 * is inserted at index 0, which shifts every other index by one.
	 */
	public void setSipUri(SipUri uri) {
		for (Phone p: mPhones) {
			if (p.mType == Phone.TYPE_SIP_URI) {
				p.mUri = uri;
				return;
			}
		}
		mPhones.add(0, new Phone(uri, Phone.TYPE_SIP_URI));
	}

	public SipUri getSipUri() {
		for (Phone p: mPhones) {
			if (p.mType == Phone.TYPE_SIP_URI) {
				// The cast holds as long as SIP-typed phones carry a SipUri, as setSipUri and
				// createUriByType create them.
				return (SipUri)p.getUri();
			}
		}
		return null;
	}
	
	/**
	 * Removes the last SIP-typed phone found in the list, leaving the list unchanged when there is
	 * none.
	 */
	public void removeSipUri() {
	    Phone found = null;
	    for (Phone p: mPhones) {
            if (p.mType == Phone.TYPE_SIP_URI) {
                found = p;
            }
        }
	    if (found != null)
	        mPhones.remove(found);
	}
	
	@Override
	public String toString() {
		return String.format("id: %d name: %s", mId, getDisplayName());
	}
	
	/**
	 * Equality rests on the id alone, so two contacts that both still hold ID_INVALID compare
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Contact) {
			result = o == this;
			if (!result) {
				Contact c = (Contact) o;
				result = c.mId == mId;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Narrows the long id to int, dropping its upper 32 bits.
		return (int) mId;
	}
}
