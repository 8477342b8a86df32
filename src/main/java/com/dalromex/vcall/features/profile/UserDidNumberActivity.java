/*
 * Screen where the user picks which of their numbers serves as their display identity and turns
 * phone sharing on or off. The UserProfile arrives as an intent extra. onResume rebuilds a radio
 * group from the registration number, the profile's username and a DID list, which setupDids
 * passes as empty, and checks the entry that matches the stored display name. onPause saves a
 * newly chosen entry to settings_key_display_name and re-registers the application, and finish
 * returns the profile with its share flag updated. CustomRadioButton shows numbers that are not
 * Vippie IDs with a leading plus and reports them without it.
 */
package com.dalromex.vcall.features.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.did.AreaOffer;
import com.dalromex.vcall.features.did.CountryOffer;
import com.dalromex.vcall.features.did.DidActivity;
import com.dalromex.vcall.features.did.DidNumber;
import com.dalromex.vcall.features.did.DidOfferProvider;
import com.dalromex.vcall.features.did.IDidOfferProvider;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public class UserDidNumberActivity extends Activity
{
    private RadioGroup radioGroup;
    /**
     * Buttons in the order they were added to the group. startDidIndex indexes into this list, and
     * onPause compares the checked button against that entry.
     */
    private ArrayList<CustomRadioButton> rb;
    private LinearLayout mBuyNumberSection;
    private ImageButton mBuy;
    private ToggleButton mShare;
    private UserProfile mUserProfile;
    private Context mContext;
    private ListView lvDids;
    /**
     * Created together with the activity on the main thread, so posted runnables run there;
     * provider callbacks and dialog changes go through it.
     */
    private Handler mHandler = new Handler();
    private DidOfferProvider mProvider;
    private ProgressDialog mProgressDialog;
    /**
     * Index in rb of the entry checked when the list was last built, or -1 if none matched.
     */
    private int startDidIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dids_details);
        mContext = this;
        // May be null. In that case the share toggle keeps its layout default and finish reports
        // RESULT_CANCELED.
        mUserProfile = (UserProfile) getIntent().getParcelableExtra("extraUserProfile");
        initWidgets();
        mShare = (ToggleButton) findViewById(R.id.profile_share_your_number_checkbox);

        if (mUserProfile != null)
        {
            mShare.setChecked(mUserProfile.getSharePhone());
        }
    }

    /**
     * The order matters: the group must exist before buttons are added, and the listener is
     * attached only after setActualDid has checked the initial entry, so that first check does not
     * turn the entry red.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        setupRadioGroup();
        setupDids();
        setupRadioGroupListener();
    }

    private void initWidgets()
    {
        mBuyNumberSection = (LinearLayout) findViewById(R.id.buy_dids_section);
        mBuy = (ImageButton) findViewById(R.id.buy_dids_button);
    }


    private void setupDids()
    {
        // Hides the buy section and fills the group with just the registration number and username
        // entries.
        mBuyNumberSection.setVisibility(View.GONE);
        setDidsToRadioGroup(new ArrayList<DidNumber>(0));


    }


    private void setupRadioGroupListener()
    {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            // Holds the previous choice so its color can be reset. It starts as null, so the first
            // change only colors the new choice.
            private RadioButton lastCheckedRb;

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton checkedRb = (RadioButton) group.findViewById(checkedId);
                checkedRb.setTextColor(Color.RED);
                if (lastCheckedRb != null)
                {
                    lastCheckedRb.setTextColor(getResources().getColor(R.color.on_bg_color));
                }
                lastCheckedRb = checkedRb;
            }
        });
    }

    /**
     * Reads the toggle at the moment of the call; finish copies this value into the profile.
     */
    public Boolean handlePhoneShare()
    {
        return mShare.isChecked();
    }

    private View.OnClickListener prepareBuyNumberOnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startBuyNumberActivity();

            }
        };
    }


    private void startBuyNumberActivity()
    {
        Intent i = new Intent(mContext, DidActivity.class);
        startActivity(i);
    }


    /**
     * On later resumes the existing group is emptied and reused, rather than a second group being
     * added to the holder.
     */
    private void setupRadioGroup()
    {
        if (radioGroup != null)
        {
            radioGroup.removeAllViews();
        }
        else
        {
            LinearLayout holder = (LinearLayout) findViewById(R.id.radiogroup_holder);
            radioGroup = new RadioGroup(mContext);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.addView(radioGroup, p);
        }
    }


    /**
     * Entries are added in a fixed order: registration number, then profile username, then each
     * DID. rb is replaced, so indices refer to the new buttons. Capacity dids.size() + 2 leaves
     * room for the two optional leading entries.
     */
    private void setDidsToRadioGroup(ArrayList<DidNumber> dids)
    {
        rb = new ArrayList<>(dids.size() + 2);
        CustomRadioButton tmp;
        Settings settings = VippieApplication.getSettings();
        String registerNumber = settings.getRegistrationNumber();
        if (!StringUtils.isNullOrEmpty(registerNumber))
        {
            tmp = new CustomRadioButton(mContext);
            tmp.setText(registerNumber);
            radioGroup.addView(tmp);
            rb.add(tmp);
        }

        if (mUserProfile != null && (!StringUtils.isNullOrEmpty(mUserProfile.getUsername())))
        {
            tmp = new CustomRadioButton(mContext);
            tmp.setText(mUserProfile.getUsername());
            radioGroup.addView(tmp);
            rb.add(tmp);
        }

        for (int i = 0; i < dids.size(); i++)
        {
            tmp = new CustomRadioButton(mContext);
            radioGroup.addView(tmp);
            tmp.setText(dids.get(i).number);
            rb.add(tmp);
        }

        // The display-name setting decides which entry starts out checked.
        setActualDid(settings.getDisplayName());

    }

    /**
     * If several entries match, the last one wins. If none match, nothing is checked and
     * startDidIndex is -1.
     */
    private void setActualDid(String actNumber)
    {
        // Button text is compared after CustomRadioButton strips the added plus and after
        // trimming, so a button shown as +123 matches the display name 123.
        startDidIndex = -1;
        for (int i = 0; i < rb.size(); i++)
        {
            if (rb.get(i) != null)
            {
                if (rb.get(i).getText().toString().trim().equals(actNumber))
                {
                    startDidIndex = i;
                    rb.get(i).setChecked(true);
                }
            }
        }
    }


    /**
     * The result is set before super.finish so that the caller receives it. The profile is first
     * updated from the toggle, so a toggle that is on gives sharePhone true in the returned extra.
     */
    @Override
    public void finish()
    {

        if (mUserProfile != null)
        {
            Intent data = new Intent();
            updateUserProfileData();
            data.putExtra("extraUserProfile", mUserProfile);
            setResult(RESULT_OK, data);
        }
        else
        {
            setResult(RESULT_CANCELED, null);
        }

        super.finish();
    }

    private void updateUserProfileData()
    {
        mUserProfile.setSharePhone(handlePhoneShare());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // getCheckedRadioButtonId returns -1 when nothing is checked; findViewById then gives
        // null, and nothing is saved.
        RadioButton checkedRb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (rb != null)
        {

            // re-register only when a different number than the initial one was selected
            if (checkedRb != null && (startDidIndex < 0 || rb.get(startDidIndex) != checkedRb))
            {
                SettingsEditor editor = VippieApplication.getSettings().getEditor();
                // The trimmed text without the plus is saved, which is the same form setActualDid
                // compares against on the next rebuild.
                editor.get("settings_key_display_name").setValue(checkedRb.getText().toString().trim());
                editor.commit();
                Log.d("SettingsActivity onPause() reregistering");
                // Unregistering first means the registration that follows starts again with the
                // newly saved display name in settings.
                VippieApplication.unregister();
                Log.d("Register triggered by settings activity close");
                VippieApplication.register();
            }
        }
    }


    private void createDidofferProvider()
    {
        mProvider = new DidOfferProvider(mContext, new IDidOfferProvider()
        {
            @Override
            public void onNumbersList(final ArrayList<DidNumber> list)
            {
                // The list is posted to mHandler so the radio group is changed on the main thread,
                // whatever thread the provider calls back on.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setDidsToRadioGroup(list);
                    }
                });
            }

            @Override
            public void onCountryList(TreeMap<String, CountryOffer[]> countryList)
            {

            }

            @Override
            public void onAreaList(ArrayList<AreaOffer> areaList)
            {

            }

            @Override
            public void onBuyResponse(DidNumber did)
            {

            }

            @Override
            public void onBuyErrorNoFounds()
            {

            }

            @Override
            public void onBuyErrorUnknown()
            {

            }

            @Override
            public void onRemoveResponse(String response)
            {

            }

            @Override
            public void onRequestStart()
            {
                showProgressDialog();
            }

            @Override
            public void onRequestEnd()
            {

                dismissProgressDialog();
            }

            @Override
            public void onCommunicationError()
            {

            }
        });
    }

    private void showProgressDialog()
    {
        // Skips posting when a dialog is already showing. The dialog itself is created later, on
        // the main thread.
        if (mProgressDialog == null || !mProgressDialog.isShowing())
        {

            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(mContext, "", getString(R.string.please_wait));
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(true);
                    mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Clearing the field when the dialog is dismissed, including a cancel
                            // by back press or outside touch, lets the next request show a new
                            // dialog.
                            mProgressDialog = null;
                        }
                    });
                }
            });

        }
    }

    private void dismissProgressDialog()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The null check covers a dialog the user has already dismissed, whose listener
                // cleared the field.
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * Adds a leading plus to text that is not a Vippie ID when showing it, and removes the plus
     * again in getText, so code reading the button gets the bare value.
     */
    private class CustomRadioButton extends RadioButton{

        public CustomRadioButton(Context context){
            super(context);
        }

        /**
         * Overloads rather than overrides setText(CharSequence), so only String arguments get the
         * plus. For example, 123 is shown as +123, while a Vippie ID is shown unchanged.
         */
        public void setText(String text){
            super.setText(!isVippieId(text) ? "+" + text: text);
        }

        @Override
        public CharSequence getText(){
            String text = super.getText().toString();
            CharSequence result = text;
            // The check runs on the displayed text, plus included, and only a single leading plus
            // is removed.
            if(!isVippieId(text) && text.startsWith("+")) result = super.getText().toString().substring(1);
            return result;
        }

        private boolean isVippieId(String vippieId){
            return SipContactsSynchronizationManager.isVippieId(vippieId);
        }

    }
}
