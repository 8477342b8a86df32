/*
 * Checks, changes or sets the account password through a single endpoint using
 * FastPostHttpUserAuth. Each operation other than request runs on a new background thread and
 * reports through the IUserPasswordManager callbacks: onRequestStart, then an outcome callback, or
 * onCommunicationError if something throws, then onRequestEnd. The server replies with a status
 * string, which is compared with the code constants; a reply that does not match goes to
 * onPasswordErrorUnknown. The callbacks run on the worker thread, so any receiver that touches
 * views has to switch threads itself.
 */
package com.dalromex.vcall.features.profile;

import android.content.Context;

import com.dalromex.vcall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserPasswordManager
{

    private static final String PASS_WA_LINK = "https://api.service.example/scp.ashx"; // set user password
    /**
     * Parameter names shared by changePassword and setPassword.
     */
    protected static final String OLD_PASSWORD = "op";
    protected static final String NEW_PASSWORD = "np";

    private static final String RESPONSE_OK = "200";                //Successful result
    private static final String PASSWORD_EXIST = "437";             //Password already exist
    private static final String PASSWORD_NOT_SET = "438";           //Password hasn't been set yet
    private static final String NEW_PASS_IS_EQUAL_TO_OLD = "439";   //New password can't be equal to old one
    private static final String WRONG_OLD_PASSWORD = "440";         //Old password is wrong
    private static final String INTERNAL_SERVER_ERROR = "500";      //Internal server error

    private IUserPasswordManager passManager;
    private Context mContext;

    public UserPasswordManager(Context context, IUserPasswordManager manager)
    {
        mContext = context;
        passManager = manager;
    }

    /**
     * Runs synchronously on the calling thread and returns the raw reply. Exceptions are not
     * caught here; the thread bodies below catch them.
     */
    public String request(ArrayList<NameValuePair> pass)
    {
        FastPostHttpUserAuth requestManager = new FastPostHttpUserAuth();
        String response = requestManager.request(pass, PASS_WA_LINK);
        Log.d("UsserPasswordManager response: " + response);
        return response;
    }

    public void checkForPasswordSet()
    {
        new Thread()
        {
            public void run()
            {
                passManager.onRequestStart();
                try
                {

                    // No parameter list is sent, because the reply alone tells whether a password
                    // exists (437) or not (438).
                    String result = request(null);

                    if (PASSWORD_NOT_SET.equals(result))
                    {
                        passManager.onPasswordExistResult(false);
                    }
                    else if (PASSWORD_EXIST.equals(result))
                    {
                        passManager.onPasswordExistResult(true);
                    }
                    else
                    {
                        passManager.onPasswordErrorUnknown();
                    }
                }
                catch (Exception e)
                {
                    Log.e("DidOfferProvider: error getting numbers array ", e);
                    passManager.onCommunicationError();
                }

                // Placed after the try/catch, so it follows both a normal outcome and
                // onCommunicationError.
                passManager.onRequestEnd();
            }
        }.start();
    }


    public void changePassword(final String oldPass, final String newPass)
    {
        new Thread()
        {
            public void run()
            {
                passManager.onRequestStart();
                ArrayList<NameValuePair> params = new ArrayList<>(2);
                try
                {

                    params.add(new BasicNameValuePair(OLD_PASSWORD, oldPass));
                    params.add(new BasicNameValuePair(NEW_PASSWORD, newPass));

                    String result = request(params);

                    // Codes 437, 438 and 500 are not matched here and end up in
                    // onPasswordErrorUnknown.
                    if (RESPONSE_OK.equals(result))
                    {
                        passManager.onPasswordChangedResult();
                    }
                    else if (WRONG_OLD_PASSWORD.equals(result))
                    {
                        passManager.onPasswordErrorWrongOldPassword();
                    }
                    else if (NEW_PASS_IS_EQUAL_TO_OLD.equals(result))
                    {
                        passManager.onPasswordErrorNewPassEqualsOld();
                    }
                    else
                    {
                        passManager.onPasswordErrorUnknown();
                    }

                }
                catch (Exception e)
                {
                    Log.e("DidOfferProvider: error getting numbers array ", e);
                    passManager.onCommunicationError();
                }
                passManager.onRequestEnd();
            }
        }.start();
    }

    public void setPassword(final String password)
    {
        new Thread()
        {
            public void run()
            {
                passManager.onRequestStart();
                ArrayList<NameValuePair> params = new ArrayList<>(1);
                try
                {

                    params.add(new BasicNameValuePair(NEW_PASSWORD, password));
                    String result = request(params);
                    // Only 200 counts as success. For example, a 437 reply for an already set
                    // password is reported through onPasswordErrorUnknown.
                    if (RESPONSE_OK.equals(result))
                    {
                        passManager.onPasswordSetResult();
                    }
                    else
                    {
                        passManager.onPasswordErrorUnknown();
                    }

                }
                catch (Exception e)
                {
                    Log.e("DidOfferProvider: error getting numbers array ", e);
                    passManager.onCommunicationError();
                }
                passManager.onRequestEnd();
            }
        }.start();
    }

}
