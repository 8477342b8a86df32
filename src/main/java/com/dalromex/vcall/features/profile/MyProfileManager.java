/*
 * Talks to the profile web service over HTTP POST: each request method builds a list of name-value
 * pairs that starts with the stored login and password from the application settings, posts it
 * through FastPostHttp to one of three endpoints, and turns the reply body into a result.
 * getProfile wraps requestProfile, then URL-decodes the body and parses it as JSON. The setProfile
 * overloads and setEmail parse the body as an integer status and return 0 when the request or the
 * parse throws. Separate helpers write the email or phone number into local settings, format a
 * presence note and load the current user's avatar bitmap. No instance state is kept, so calls
 * need no particular order.
 */
package com.dalromex.vcall.features.profile;

import android.graphics.Bitmap;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.util.SafeSimpleDateFormat;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileManager
{

    /**
     * Endpoint used only by requestProfile, and through it by getProfile.
     */
    private static final String ProfileRequestLink = "https://api.service.example/profile.ashx";
    /**
     * Shared by both setProfile overloads and setEmail, so an email-only update goes to the same
     * handler as a full profile update.
     */
    private static final String PersonalDataLink = "https://api.service.example/pd.ashx";
    /**
     * Used only by setUsername.
     */
    private static final String UsernameSetLink = "https://api.service.example/un.ashx";

    /**
     * Filled by prepareNoteMsg: the first %s takes alc and the second the presence text, so ("a",
     * "hi") gives <alc>a</alc><text>hi</text>. String.format inserts both values as they are,
     * without escaping angle brackets.
     */
    private static final String noteStringFormat = "<alc>%s</alc><text>%s</text>";
    /**
     * Formats the bd parameter as year-month-day, so the ninth of March 2001 is sent as
     * 2001-03-09.
     */
    private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");

    //codes
    private static final int CODE_OK = 200;
    private static final int CODE_INVALID_PARAMETERS = 400;
    private static final int CODE_INVALID_HTTP_METHOD = 403;
    private static final int CODE_SERVER_ERROR = 405;
    private static final int CODE_LOGIN_OR_PASSWORD_INCORECT = 406;
    private static final int CODE_INVALID_HEADER = 407;
    private static final int CODE_USERNAME_USED = 408;
    private static final int CODE_EMAIL_USED = 409;
    private static final int CODE_INVALID_EMAIL_FORMAT = 410;
    private static final int CODE_INVALID_FILE_SIZE = 411;
    private static final int CODE_SERVER_INTERNAL_ERROR = 500;

    /**
     * The request uses the credentials stored in settings through requestProfile. Returns null
     * when the reply is null or when decoding or JSON parsing throws; exceptions are printed, not
     * rethrown.
     */
    public JSONObject getProfile(String login, String password)
    {
        JSONObject result = null;
        try
        {
            String responseValue = requestProfile();

            if (responseValue != null)
            {
                // The body is URL-decoded as UTF-8 before parsing, so percent sequences such as
                // %22 become quote characters that JSONObject can read.
                responseValue = URLDecoder.decode(responseValue, "UTF-8");
                result = new JSONObject(responseValue);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends only the two names and the email, as given, unlike the UserProfile overload, which
     * replaces null or empty values with NULL. Returns the server's integer reply, or 0 if the
     * request throws or the body is not a number.
     */
    public int setProfile(String name, String lastName, String email)
    {
        int response = 0;
        List<NameValuePair> requestParams = new ArrayList<>(5);
        Settings settings = VippieApplication.getSettings();
        requestParams.add(new BasicNameValuePair("l", settings.getUserName()));
        requestParams.add(new BasicNameValuePair("p", settings.getPassword()));
        requestParams.add(new BasicNameValuePair("fn", name));
        requestParams.add(new BasicNameValuePair("ln", lastName));
        requestParams.add(new BasicNameValuePair("em", email));
        FastPostHttp requestManager = new FastPostHttp();
        try
        {
            String responseValue = requestManager.request(requestParams, PersonalDataLink);
            response = Integer.parseInt(responseValue);
            Log.d("response from setProfile: " + response);
        }
        catch (Exception e)
        {
            Log.e(e);
        }
        return response;
    }

    public int setProfile(UserProfile profile)
    {
        int response = 0;
        // Capacity 11 matches the eleven pairs added below: l, p, fn, ln, em, co, ci, sx, tz, bd
        // and sp.
        List<NameValuePair> requestParams = new ArrayList<>(5 + 6);
        Settings settings = VippieApplication.getSettings();
        requestParams.add(new BasicNameValuePair("l", settings.getUserName()));
        requestParams.add(new BasicNameValuePair("p", settings.getPassword()));
        requestParams.add(new BasicNameValuePair("fn", handleValue(profile.getFirtsName())));
        requestParams.add(new BasicNameValuePair("ln", handleValue(profile.getLastname())));
        requestParams.add(new BasicNameValuePair("em", handleValue(profile.getEmail())));

        // Country skips handleValue, so a null or empty country is passed on unchanged rather than
        // as NULL.
        requestParams.add(new BasicNameValuePair("co", profile.getCountry()));
        requestParams.add(new BasicNameValuePair("ci", handleValue(profile.getCity())));
        requestParams.add(new BasicNameValuePair("sx", handleValue(profile.getSex())));
        // String.valueOf never yields an empty string, so tz is never replaced with NULL.
        requestParams.add(new BasicNameValuePair("tz", handleValue(String.valueOf(profile.getTimezone()))));
        // A birthday string of 1900-01-01 is sent as the literal NULL, and any other value is
        // reformatted from getBirthday. getBirthdayString must not return null here, because
        // equals is called on it.
        if(!profile.getBirthdayString().equals("1900-01-01")){
            String date = BIRTHDAY_DATE_FORMAT.format(profile.getBirthday());
            requestParams.add(new BasicNameValuePair("bd", date));
        }else{
            requestParams.add(new BasicNameValuePair("bd","NULL"));
        }
        requestParams.add(new BasicNameValuePair("sp", prepareSharePhoneState(profile)));

        // skip login and password so credentials do not end up in the log
        Log.d("MyProfileManager setProfile: " + requestParams.subList(2, requestParams.size()).toString());

        FastPostHttp requestManager = new FastPostHttp();
        try
        {
            String responseValue = requestManager.request(requestParams, PersonalDataLink);

            response = Integer.parseInt(responseValue);
            Log.d("response from setProfile from userProfile: " + response);
        }
        catch (Exception e)
        {
            Log.e(e);
        }
        return response;
    }

    /**
     * Maps null or empty input to the literal string NULL and passes anything else through, so ""
     * becomes NULL and "Oslo" stays Oslo.
     */
    private String handleValue(String firtsName)
    {
        return StringUtils.isNullOrEmpty(firtsName)? "NULL": firtsName;
    }

    /**
     * Encodes the share flag for the sp parameter: 1 when sharing is on, otherwise the value of
     * UserProfile.PHONE_HIDE.
     */
    private String prepareSharePhoneState(UserProfile profile){
        return profile.getSharePhone()? String.valueOf(1): String.valueOf(UserProfile.PHONE_HIDE);
    }

    /**
     * Writes the email only to local settings under my_profile_email; nothing is sent to the
     * server.
     */
    public void saveEmailIntoSettings(String email)
    {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("my_profile_email").setValue(email);
        editor.commit();
    }

    /**
     * Overwrites the local registration username setting with the given number and commits it at
     * once.
     */
    public void savePhoneNumberIntoSettings(String number)
    {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_registration_username").setValue(number);
        editor.commit();
    }


    /**
     * Email-only update against the profile-data endpoint. Returns the parsed integer reply, or 0
     * on any failure.
     */
    public int setEmail(String email)
    {
        int response = 0;
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>(5);
        Settings settings = VippieApplication.getSettings();
        requestParams.add(new BasicNameValuePair("l", settings.getUserName()));
        requestParams.add(new BasicNameValuePair("p", settings.getPassword()));
        requestParams.add(new BasicNameValuePair("em", email));
        FastPostHttp requestManager = new FastPostHttp();
        try
        {
            String responseValue = requestManager.request(requestParams, PersonalDataLink);
            response = Integer.parseInt(responseValue);
            Log.d("response from setProfile: " + response);
        }
        catch (Exception e)
        {
            Log.e(e);
        }
        return response;
    }

    /**
     * Static, so callers need no instance. Returns the raw, still URL-encoded body, or null if the
     * request throws. The whole body, profile data included, goes to the debug log.
     */
    public static String requestProfile()
    {
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
        Settings settings = VippieApplication.getSettings();
        requestParams.add(new BasicNameValuePair("l", settings.getUserName()));
        requestParams.add(new BasicNameValuePair("p", settings.getPassword()));
        String response = null;
        FastPostHttp requestManager = new FastPostHttp();
        try
        {
            response = requestManager.request(requestParams, ProfileRequestLink);
            Log.d("response from Request profile: " + response);
        }
        catch (Exception e)
        {
            Log.e(e);
        }
        return response;
    }

    /**
     * Unlike the other senders, this method does not catch exceptions from the request, so they
     * reach the caller. The raw reply string is returned without parsing.
     */
    public String setUsername(String name)
    {
        String responseValue;
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>(3);
        Settings settings = VippieApplication.getSettings();
        requestParams.add(new BasicNameValuePair("l", settings.getUserName()));
        requestParams.add(new BasicNameValuePair("p", settings.getPassword()));
        requestParams.add(new BasicNameValuePair("un", name));
        FastPostHttp requestManager = new FastPostHttp();
        responseValue = requestManager.request(requestParams, UsernameSetLink);
        Log.d("response from set User profile: " + responseValue);

        return responseValue;
    }

    public static String prepareNoteMsg(String alc, String myProfilePresenceText)
    {
        return String.format(noteStringFormat, alc, myProfilePresenceText);
    }

    private void HandleError(String errorCode)
    {
        int errCode = 0;

        try
        {
            errCode = Integer.parseInt(errorCode);
        }
        catch (Exception e)
        {
        }
        switch (errCode)
        {
            case CODE_SERVER_ERROR:
            case CODE_OK:
            case CODE_INVALID_PARAMETERS:
            case CODE_LOGIN_OR_PASSWORD_INCORECT:
            case CODE_SERVER_INTERNAL_ERROR:
            case CODE_INVALID_HTTP_METHOD:
            case CODE_INVALID_HEADER:
            case CODE_USERNAME_USED:
            case CODE_EMAIL_USED:
            case CODE_INVALID_EMAIL_FORMAT:
            case CODE_INVALID_FILE_SIZE:
        }
    }

    /**
     * The avatar is looked up by the user name currently stored in settings, so it follows
     * whichever account the settings hold.
     */
    public static Bitmap loadMyAvatarImageBitmap()
    {
        Settings settings = VippieApplication.getSettings();
        return AvatarManager.loadAvatarImageBitmap(settings.getUserName());
    }
}
