/*
 * Holds SIP response status codes as int constants, grouped by their hundreds digit: 1xx
 * provisional, 2xx success, 3xx redirection, 4xx request failure, 5xx server failure and 6xx
 * global failure. The single method turns a code into a readable reason phrase by switching over
 * the same constants. A constant without a matching case would be reported as its bare number. The
 * class keeps no state, and all its members are static.
 */
package com.jalvatra.sip;

/**
 * Only static members are declared, so callers use the constants and the lookup directly through
 * the class name.
 */
public class SipStatusCodes {
	// Provisional
	public static final int TRYING = 100;
	/**
	 * Codes below 200 report that a request is still in progress; the final responses start at
	 * 200.
	 */
	public static final int RINGING = 180;
	public static final int CALL_BEING_FORWARDED = 181;
	public static final int CALL_QUEUED = 182;
	public static final int SESSION_PROGRESS = 183;
	// Successful
	public static final int OK = 200;
	/**
	 * Only two success codes are defined; any other 2xx value passed to getReasonMessage falls
	 * through to the default branch.
	 */
	public static final int ACCEPTED = 202;
	// Redirection
	public static final int MULTIPLE_CHOICES = 300;
	public static final int MOVED_PERMANENTLY = 301;
	public static final int MOVED_TEMPORARILY = 302;
	public static final int USE_PROXY = 305;
	public static final int ALTERNATIVE_SERVICE = 380;
	// Request failure
	public static final int BAD_REQUEST = 400;
	/**
	 * This block runs from 400 to 493 with gaps, for example 412, 417 to 419 and 489 to 490 have
	 * no constant and therefore no phrase.
	 */
	public static final int UNAUTHORIZED = 401;
	public static final int PAYMENT_REQUIRED = 402;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int NOT_ACCEPTABLE = 406;
	public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int CONFLICT = 409;
	public static final int GONE = 410;
	public static final int LENGTH_REQUIRED = 411;
	public static final int REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int REQUEST_URI_TOO_LONG = 414;
	public static final int UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int UNSUPPORTED_URI_SCHEME = 416;
	public static final int BAD_EXTENSION = 420;
	public static final int EXTENSION_REQUIRED = 421;
	public static final int INTERVAL_TOO_BRIEF = 423;
	public static final int TEMPORARILY_UNAVAILABLE = 480;
	public static final int CAL_OR_TRANSACTION_DOES_NOT_EXIST = 481;
	public static final int LOOP_DETECTED = 482;
	public static final int TOO_MANY_HOPS = 483;
	public static final int ADDRESS_INCOMPLETE = 484;
	public static final int AMBIGUOUS = 485;
	public static final int BUSY_HERE = 486;
	public static final int REQUEST_TERMINATED = 487;
	public static final int NOT_ACCEPTABLE_HERE = 488;
	public static final int REQUEST_PENDING = 491;
	public static final int UNDECIPHERABLE = 493;
	// Server failure
	public static final int SERVER_INTERNAL_ERROR = 500;
	public static final int NOT_IMPLEMENTED = 501;
	public static final int BAD_GATEWAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;
	public static final int SERVER_TIME_OUT = 504;
	public static final int VERSION_NOT_SUPPORTED = 505;
	public static final int MESSAGE_TOO_LARGE = 513;
	// Global failure
	public static final int BUSY_EVERYWHERE = 600;
	public static final int DECLINED = 603;
	public static final int DOES_NOT_EXIST_ANYWHERE = 604;
	/**
	 * 605 is a distinct code from NOT_ACCEPTABLE (406), but the lookup returns the same phrase for
	 * both, so the phrase alone cannot tell them apart.
	 */
	public static final int NOT_ACCEPTABLE2 = 605;

	/**
	 * Returns the reason phrase for a status code, for example 486 gives "Busy Here". Any int is
	 * accepted, including zero and negatives, and the result is never null.
	 */
	public static String getReasonMessage(int code) {
		String phrase;
		// The constants can serve as case labels only because each is a static final int with a
		// constant initialiser; a computed value would stop this switch compiling.
		switch (code) {
		case TRYING:
			phrase = "Trying";
			break;
		case RINGING:
			phrase = "Ringing";
			break;
		case CALL_BEING_FORWARDED:
			phrase = "Call Being Forwarded";
			break;
		case CALL_QUEUED:
			phrase = "Call Queued";
			break;
		case SESSION_PROGRESS:
			phrase = "Session Progress";
			break;
		case OK:
			phrase = "Ok";
			break;
		case ACCEPTED:
			phrase = "Accepted";
			break;
		case MULTIPLE_CHOICES:
			phrase = "Multiple Choices";
			break;
		case MOVED_PERMANENTLY:
			phrase = "Moved Permanently";
			break;
		case MOVED_TEMPORARILY:
			phrase = "Moved Temporarily";
			break;
		case USE_PROXY:
			phrase = "Use Proxy";
			break;
		case ALTERNATIVE_SERVICE:
			phrase = "Alternative Service";
			break;
		case BAD_REQUEST:
			phrase = "Bad Request";
			break;
		case UNAUTHORIZED:
			phrase = "Unauthorized";
			break;
		case PAYMENT_REQUIRED:
			phrase = "Payment Required";
			break;
		case FORBIDDEN:
			phrase = "Forbidden";
			break;
		case NOT_FOUND:
			phrase = "Not Found";
			break;
		case METHOD_NOT_ALLOWED:
			phrase = "Method Not Allowed";
			break;
		case NOT_ACCEPTABLE:
			phrase = "Not Acceptable";
			break;
		case PROXY_AUTHENTICATION_REQUIRED:
			phrase = "Proxy Authentication Required";
			break;
		case REQUEST_TIMEOUT:
			phrase = "Request Timeout";
			break;
		case CONFLICT:
			phrase = "Conflict";
			break;
		case GONE:
			phrase = "Gone";
			break;
		case LENGTH_REQUIRED:
			phrase = "Length Required";
			break;
		case REQUEST_ENTITY_TOO_LARGE:
			phrase = "Request Entity Too Large";
			break;
		case REQUEST_URI_TOO_LONG:
			phrase = "Request URI Too Long";
			break;
		case UNSUPPORTED_MEDIA_TYPE:
			phrase = "Unsupported Media Type";
			break;
		case UNSUPPORTED_URI_SCHEME:
			phrase = "Unsupported URI Scheme";
			break;
		case BAD_EXTENSION:
			phrase = "Bad Extention";
			break;
		case EXTENSION_REQUIRED:
			phrase = "Extension Required";
			break;
		case INTERVAL_TOO_BRIEF:
			phrase = "Interval Too Brief";
			break;
		case TEMPORARILY_UNAVAILABLE:
			phrase = "Temporarily Unavailable";
			break;
		case CAL_OR_TRANSACTION_DOES_NOT_EXIST:
			phrase = "Call Or Transaction Does Not Exist";
			break;
		case LOOP_DETECTED:
			phrase = "Loop Detected";
			break;
		case TOO_MANY_HOPS:
			phrase = "Too Many Hops";
			break;
		case ADDRESS_INCOMPLETE:
			phrase = "Address Incomplete";
			break;
		case AMBIGUOUS:
			phrase = "Ambiguous";
			break;
		case BUSY_HERE:
			phrase = "Busy Here";
			break;
		case REQUEST_TERMINATED:
			phrase = "Request Terminated";
			break;
		case NOT_ACCEPTABLE_HERE:
			phrase = "Not Acceptable Here";
			break;
		case REQUEST_PENDING:
			phrase = "Request Pending";
			break;
		case UNDECIPHERABLE:
			phrase = "Undecipherable";
			break;
		case SERVER_INTERNAL_ERROR:
			phrase = "Server Internal Error";
			break;
		case NOT_IMPLEMENTED:
			phrase = "Not Implemented";
			break;
		case BAD_GATEWAY:
			phrase = "Bad Gateway";
			break;
		case SERVICE_UNAVAILABLE:
			phrase = "Service Unanvailable";
			break;
		case SERVER_TIME_OUT:
			phrase = "Server Timeout";
			break;
		case VERSION_NOT_SUPPORTED:
			phrase = "Version Not Supported";
			break;
		case MESSAGE_TOO_LARGE:
			phrase = "Message Too Large";
			break;
		case BUSY_EVERYWHERE:
			phrase = "Busy Everywhere";
			break;
		case DECLINED:
			phrase = "Declined";
			break;
		case DOES_NOT_EXIST_ANYWHERE:
			phrase = "Does Not Exist Anywhere";
			break;
		case NOT_ACCEPTABLE2:
			phrase = "Not Acceptable";
			break;
		default:
			// Unknown codes return their decimal text, so 999 yields "999" and 0 yields "0"; a
			// null check cannot tell an unmapped code from a known one.
			phrase = String.valueOf(code);
			break;
		}
		return phrase;
	}
}
