/*
 * Represents an address made of a user, an optional host, an optional display name and a parameter
 * suffix, and renders it with or without a scheme prefix and display name. parse splits text into
 * scheme, user and host with a regular expression and fills an instance, which may come from a
 * per-class pool that recycle feeds. The two rendered strings are cached, so every field change
 * must clear them through invalidateCachedUri. The four fields can travel through an Android
 * Parcel, written and read in the same order.
 */
package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalromex.vcall.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;

public class Uri implements Parcelable {
    private String mUser;
    private String mHost;
    private String mDisplayName;
    private String mParams;

    /**
     * Lazily built renderings; null means they are rebuilt on the next read.
     */
    private String mCachedUri;
    private String mCachedUriWithScheme;

    /**
     * Recycled instances keyed by exact runtime class, so a pooled subclass instance is never
     * handed out for another class; access is guarded by synchronizing on the map itself.
     */
    private static final Map<Class<? extends Uri>, Queue<Uri>> sPool = new HashMap<Class<? extends Uri>, Queue<Uri>>();

    protected Uri() {
        // nothing to do
    }

    /**
     * Reads the fields in the order writeToParcel writes them: user, host, display name, params.
     */
    protected Uri(Parcel in) {
        String user = in.readString();
        String host = in.readString();
        String displayName = in.readString();
        String params = in.readString();
        set(user, host, displayName, params);
    }

    public Uri(String user, String params) {
        this(user, null, null, params);
    }

    public Uri(String user, String host, String displayName, String params) {
        set(user, host, displayName, params);
    }

    private void validateUser(String user) {
        if (StringUtils.isNullOrEmptyWhenTrimmed(user)) {
            throw new IllegalArgumentException();
        }
    }

    public String getUser() {
        return mUser;
    }

    public String getHost() {
        return mHost;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returns uri scheme. Default implementation, redefine in subclasses.
     */
    public String getScheme() {
        return "";
    }

    public String getParams() {
        return mParams;
    }

    protected void invalidateCachedUri() {
        mCachedUri = null;
        mCachedUriWithScheme = null;
    }

    protected void set(String user, String host, String displayName, String params) {
        mUser = user;
        mHost = host;
        mDisplayName = displayName;
        mParams = params;
        invalidateCachedUri();
    }

    protected void createCachedUriIfNeeded() {
        if (mCachedUri == null) {
            if (!StringUtils.isNullOrEmptyWhenTrimmed(mHost)) {
                mCachedUri = String.format("%s@%s%s", mUser, mHost, mParams);
            } else {
                mCachedUri = mUser;
            }
        }

        if (mCachedUriWithScheme == null) {
            // The default scheme is empty, so unless a subclass overrides getScheme, the scheme
            // form equals the plain form whenever a host is present.
            String scheme = getScheme();
            String schemePart;
            if (StringUtils.isNullOrEmptyWhenTrimmed(scheme)) {
                schemePart = "";
            } else {
                schemePart = scheme + ":";
            }
            if (!StringUtils.isNullOrEmptyWhenTrimmed(mHost)) {
                mCachedUriWithScheme = String.format("%s%s@%s%s", schemePart, mUser, mHost, mParams);
            } else {
                mCachedUriWithScheme = String.format("%s%s%s", schemePart, mUser, mParams);
            }
        }
    }

    public String getUriStringWithScheme() {
        createCachedUriIfNeeded();
        return mCachedUriWithScheme;
    }

    public String getUriStringWithSchemeWithDisplayname() {
        String scheme = getScheme();
        String schemePart;
        if (StringUtils.isNullOrEmptyWhenTrimmed(scheme)) {
            schemePart = "";
        } else {
            schemePart = scheme + ":";
        }
        if (!StringUtils.isNullOrEmptyWhenTrimmed(mHost)) {
            if (!StringUtils.isNullOrEmptyWhenTrimmed(mDisplayName)) {
                return String.format("\"%s\" %s%s@%s%s", mDisplayName, schemePart, mUser, mHost, mParams);
            } else {
                return String.format("%s%s@%s%s", schemePart, mUser, mHost, mParams);
            }
        } else {
            if (!StringUtils.isNullOrEmptyWhenTrimmed(mDisplayName)) {
                return String.format("\"%s\" %s%s%s", mDisplayName, schemePart, mUser, mParams);
            } else {
                return String.format("%s%s%s", schemePart, mUser, mParams);
            }
        }
    }

    /**
     * Returns string representation of this object, without scheme.
     */
    public String getUriString() {
        createCachedUriIfNeeded();
        return mCachedUri;
    }

    /**
     * Checks if uri is valid
     *
     * @return true if uri is valid, flase otherwise
     */
    public boolean isValid() {
        return !StringUtils.isNullOrEmptyWhenTrimmed(mUser) && !StringUtils.isNullOrEmptyWhenTrimmed(mHost);
    }

    /**
     * Removes from the user every character outside letters, digits and _#?@+.,*- and then clears
     * the caches, so a user of a b!c becomes abc.
     */
    public void validate() {
        //validate user
        Pattern p = Pattern.compile(REGEX_FORBIDDEN_CHARS);
        Matcher m = p.matcher(mUser);
        mUser = m.replaceAll("");
        invalidateCachedUri();
    }

    /**
     * Returns string representation of this object.
     */
    @Override
    public String toString() {
        return getUriStringWithScheme();
    }

    protected static Uri getFromPool(Class<? extends Uri> clazz) {
        synchronized (sPool) {
            Uri result = null;
            Queue<Uri> queue = sPool.get(clazz);
            if (queue != null) {
                result = queue.poll();
            }
            return result;
        }
    }

    protected static void addToPool(Uri uri) {
        Class<? extends Uri> clazz = uri.getClass();
        synchronized (sPool) {
            Queue<Uri> queue = sPool.get(clazz);
            // create queue, if needed
            if (queue == null) {
                queue = new ArrayBlockingQueue<Uri>(20);
                sPool.put(clazz, queue);
            }
            // offer does not block: once a class's queue holds 20 instances, further recycled ones
            // are dropped and left to the garbage collector.
            queue.offer(uri);
        }
    }

    /**
     * If calling object is no longer needed, call this method instead of letting the reference to expire. Using this
     * method will return the object back to a pool for future usages.
     */
    public void recycle() {
        // The fields are kept as they are; an instance taken back out through create is
        // overwritten by set during parse.
        addToPool(this);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o == this) {
                result = true;
            } else if (o.getClass() == getClass()) {
                Uri uri = (Uri)o;
                // Equal only with the same runtime class and the same scheme rendering; the
                // display name is not compared.
                result = uri.getUriStringWithScheme().equals(getUriStringWithScheme());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the user, so instances with the same user but different hosts share a hash
        // code.
        return mUser.hashCode();
    }

    public static Uri parseUserAndHost(String uri, Uri uc) {
        Pattern p = Pattern.compile(REGEX_SCHEMA_USER_HOST);
        Matcher m = p.matcher(uri);
        // find searches instead of matching the whole input, so leading whitespace is skipped and
        // only the first run of non-space text is used.
        boolean found = m.find();
        if (!found) {
            // Thrown when the input has no non-whitespace character, including empty input.
            throw new ParseException();
        }
        if (m.group(1) == null && m.group(2) == null) {
            // username without schema or host
            uc.set(m.group(0), null, null, "");
        } else {
            // set user and host
            uc.set(m.group(2), m.group(3), null, "");
        }
        return uc;
    }

    public static final String REGEX_SCHEMA_USER_HOST = "(?:([^\\s:@]+):|)(?:(\\S+)@|)(\\S+)";

    public static final String REGEX_FORBIDDEN_CHARS = "[^A-Za-z0-9_#?@+_.,*-]";

    /* Parcelable interface */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUser);
        out.writeString(mHost);
        out.writeString(mDisplayName);
        out.writeString(mParams);
    }

    public static final Parcelable.Creator<Uri> CREATOR = new Creator<Uri>() {
        @Override
        public Uri createFromParcel(Parcel source) {
            return new Uri(source);
        }

        @Override
        public Uri[] newArray(int size) {
            return new Uri[size];
        }
    };

    // FACTORY METHODS

    private static Uri create() {
        // Reuses a recycled plain Uri when one is available, otherwise builds an empty one for
        // parse to fill.
        Uri instance = getFromPool(Uri.class);
        if (instance == null) {
            instance = new Uri();
        }
        return instance;
    }

    public static Uri parse(String uri) {
        Uri instance = create();
        return parseUserAndHost(uri, instance);
    }

}
