/*
 * Holds a user's profile fields and moves them between three forms: a JSON object with short keys,
 * an Android Parcel, and setter calls from the UI. The JSON constructor reads each key in turn and
 * falls back to blank defaults when a key is missing. The Parcel constructor and writeToParcel
 * must read and write the same fields in the same order. Every setter goes through hasChanged,
 * which turns on a one-way edited flag the first time a non-null value differs from the stored
 * one.
 */
package com.dalromex.vcall.features.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalromex.vcall.util.DateAndTimeFormater;
import com.dalromex.vcall.util.SafeSimpleDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {
    public static final String SEX_FEMALE = "f";
    public static final String SEX_MALE = "m";
    public static final String SEX_NONE = "";
    /**
     * Sentinel date that stands for "no birthday"; parseBirthday maps an empty string to it, and
     * both fallback paths store it.
     */
    public static final String BIRTHDAY_NONE = "1900-01-01";
    public static final int PHONE_SHARE = 1;
    public static final Boolean PHONE_HIDE = false;
    public static final int TIMEZONE_DEFAULT = 0;
    /**
     * Short JSON keys read by the JSON constructor; each value must be present or the constructor
     * resets the whole profile.
     */
    public static final String FIRST_NAME = "fn";
    public static final String LAST_NAME = "ln";
    public static final String EMAIL = "em";
    public static final String COUNTRY = "co";
    public static final String CITY = "ci";
    public static final String SEX = "sx";
    public static final String TIMEZONE = "tz";
    public static final String BIRTHDAY = "bd";
    public static final String USERNAME = "un";
    public static final String PASSWORD_SET = "un";
    public static final String SHARE_PHONE = "sp";
    public static final String PHONE_NUMBER = "pn";
    public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
    private String mFirstName = "";
    private String mLastname = "";
    private String mEmail = "";
    private String mCountry = "";
    private String mCity = "";
    private String mSex = "";
    private int mTimezone = TIMEZONE_DEFAULT;
    private Date mBirthday = null;
    private Boolean mSharePhone = PHONE_HIDE;
    private String mPhoneNumber = "";
    private String mUsername = "";
    private boolean mPasswrodSet = false;
    /**
     * Turns true once any setter changes a value, and no method here sets it back to false; it
     * travels through the Parcel but not through JSON.
     */
    private boolean mEdited = false;


    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, an int, a long, a
     * byte, two strings, then a byte. Adding or reordering a field on one side only shifts every
     * later read. The birthday comes back from its epoch milliseconds, and a byte equal to 1 means
     * true.
     */
    public UserProfile(Parcel personalData) {
        mFirstName = personalData.readString();
        mLastname = personalData.readString();
        mEmail = personalData.readString();
        mCountry = personalData.readString();
        mCity = personalData.readString();
        mSex = personalData.readString();
        mTimezone = personalData.readInt();
        mBirthday = new Date(personalData.readLong());
        mSharePhone = (personalData.readByte() == 1);
        mPhoneNumber = personalData.readString();
        mUsername = personalData.readString();
        mEdited = (personalData.readByte() == 1);
    }

    /**
     * Any missing key or wrong type throws JSONException from getString/getInt, and the catch then
     * blanks every field. So a JSON object missing only "un" still loses the name and email that
     * were already read.
     */
    public UserProfile(JSONObject personalData) {
        try {
            mFirstName = personalData.getString(FIRST_NAME);
            mLastname = personalData.getString(LAST_NAME);
            mEmail = personalData.getString(EMAIL);
            mCountry = personalData.getString(COUNTRY);
            mCity = personalData.getString(CITY);
            mSex = personalData.getString(SEX);
            mTimezone = personalData.getInt(TIMEZONE);
            // A birthday string that fails to parse leaves the 1900-01-01 sentinel in mBirthday
            // and the later fields still load. A missing "bd" key still goes to the outer catch.
            try {
                mBirthday = parseBirthdayFromJson(personalData);
            } catch (ParseException e) {
                e.printStackTrace();
                try {
                    mBirthday = parseBirthday(BIRTHDAY_NONE);
                } catch (ParseException e2) {
                    e2.printStackTrace();
                }
            }
            // Only the integer 1 means share; 0 or any other number hides the phone.
            mSharePhone = (1 == personalData.getInt(SHARE_PHONE));
            mPhoneNumber = personalData.getString(PHONE_NUMBER);
            mUsername = personalData.getString(USERNAME);
        } catch (JSONException e) {
            e.printStackTrace();
            // Fields read before the failure are overwritten too, so the object never keeps a
            // half-loaded profile.
            resetUserProfile();
        }
    }

    public boolean isEdited() {
        return mEdited;
    }

    private Date parseBirthdayFromJson(JSONObject personalData) throws ParseException, JSONException {
        String birthdayString = personalData.getString(BIRTHDAY);
        return parseBirthday(birthdayString);
    }


    /**
     * Uses the yyyy-MM-dd pattern, so "1985-03-07" gives 7 March 1985. An empty string gives the
     * 1900-01-01 sentinel instead of a ParseException, and text in another layout throws to the
     * caller.
     */
    public static Date parseBirthday(String birthdayString) throws ParseException {
        SafeSimpleDateFormat birthdayFormat = new SafeSimpleDateFormat(BIRTHDAY_FORMAT);
        if ("".equals(birthdayString)) {
            return birthdayFormat.parse(BIRTHDAY_NONE);
        }
        return birthdayFormat.parse(birthdayString);
    }

    /**
     * Restores the field defaults and stores the sentinel birthday; mEdited is left as it is.
     */
    private void resetUserProfile() {
        mFirstName = "";
        mLastname = "";
        mEmail = "";
        mCountry = "";
        mCity = "";
        mSex = "";
        mTimezone = TIMEZONE_DEFAULT;

        try {
            mBirthday = parseBirthday(BIRTHDAY_NONE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mSharePhone = PHONE_HIDE;
        mPhoneNumber = "";
        mUsername = "";
    }

    public String getFirtsName() {
        return mFirstName;
    }

    public String getLastname() {
        return mLastname;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getCity() {
        return mCity;
    }

    public String getSex() {
        return mSex;
    }

    public int getTimezone() {
        return mTimezone;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public boolean isPasswordSet() {
        return mPasswrodSet;
    }

    /**
     * Formatting is left to DateAndTimeFormater, which gets the stored Date as it is.
     */
    public String getBirthdayString() {
        return DateAndTimeFormater.formatDateDayMedium(mBirthday);
    }

    public Boolean getSharePhone() {
        return mSharePhone;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Every setter calls hasChanged with the old value before it assigns the new one, because the
     * comparison needs the value that is about to be replaced.
     */
    public void setFirstName(String firstName) {
        hasChanged(mFirstName, firstName);
        mFirstName = firstName;
    }

    public void setLastname(String lastname) {
        hasChanged(mLastname, lastname);
        mLastname = lastname;
    }

    public void setEmail(String email) {
        hasChanged(mEmail, email);
        mEmail = email;
    }

    public void setCountry(String country) {
        hasChanged(mCountry, country);
        mCountry = country;
    }

    public void setCity(String city) {
        hasChanged(mCity, city);
        mCity = city;
    }

    public void setSex(String sex) {
        hasChanged(mSex, sex);
        mSex = sex;
    }

    public void setTimezone(int timezone) {
        // The two ints are boxed to Integer, so equals compares their numeric values.
        hasChanged(mTimezone, timezone);
        mTimezone = timezone;
    }

    public void setBirthday(Date birthday) {
        hasChanged(mBirthday, birthday);
        mBirthday = birthday;
    }

    public void setSharePhone(Boolean sharePhone) {
        hasChanged(mSharePhone, sharePhone);
        mSharePhone = sharePhone;
    }

    public void setPhoneNumber(String phoneNumber) {
        hasChanged(mPhoneNumber, phoneNumber);
        mPhoneNumber = phoneNumber;
    }

    public void setUsername(String username) {
        hasChanged(mUsername, username);
        mUsername = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor; mBirthday is written as epoch milliseconds,
     * and the two booleans as one byte each, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastname);
        dest.writeString(mEmail);
        dest.writeString(mCountry);
        dest.writeString(mCity);
        dest.writeString(mSex);
        dest.writeInt(mTimezone);
        dest.writeLong(mBirthday.getTime());
        dest.writeByte((byte) (mSharePhone ? 1 : 0));
        dest.writeString(mPhoneNumber);
        dest.writeString(mUsername);
        dest.writeByte((byte) (mEdited ? 1 : 0));
    }


    /**
     * Lets Android rebuild a UserProfile from a Parcel through the Parcel constructor, and make
     * typed arrays of it.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }

        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }
    };

    /**
     * Sets mEdited to true only when the new value is non-null and not equal to the old one, and
     * then never clears it. If the first name is "Ann", setting "Ann" leaves the flag false,
     * setting "Bo" turns it on, and setting "Ann" again keeps it on. A null new value never counts
     * as a change.
     */
    private void hasChanged(Object old, Object current) {
        if (current != null && !mEdited) {
            mEdited = !current.equals(old);
        }
    }


}
