/*
 * Dialog for setting a first password or changing an existing one. A flag passed to the
 * constructor decides which listener OK gets: the change mode also shows the old-password section
 * and asks UserPasswordManager to change the password, and the set mode asks it to set one. A text
 * watcher keeps the confirm field disabled and the length hint visible until the new password
 * reaches six characters. A click runs its checks in order, shows the first failing message in the
 * hint, and dismisses the dialog only after a successful handoff to the manager.
 */
package com.dalromex.vcall.features.profile.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.features.profile.UserPasswordManager;
import com.dalromex.vcall.ui.CustomAlertDialog;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.util.VippieUserUtil;

public class SetPasswordDialog extends CustomAlertDialog {
    private EditText enterPassET;
    private EditText confirmPassET;
    private EditText oldPassET;
    private ImageButton okBtn;
    private TextView hintMsg;
    private TextView oldPassTV, newPassTV;
    private Activity mContext;
    private UserPasswordManager passManager;
    private String minPassLengthMsg;

    public SetPasswordDialog(Activity app, boolean isPasswordSet, UserPasswordManager passManager) {
        super(app);
        this.mContext = app;
        this.passManager = passManager;
        initView(isPasswordSet);
    }

    /**
     * Starts with the confirm field disabled and the minimum-length hint shown, because the
     * new-password field is still empty.
     */
    private void initView(boolean isPasswordSet) {
        View dialogLayout = setView(R.layout.password_dialog);
        enterPassET = (EditText) dialogLayout.findViewById(R.id.enter_password);
        confirmPassET = (EditText) dialogLayout.findViewById(R.id.confirm_password);
        okBtn = (ImageButton) dialogLayout.findViewById(R.id.password_ok_ib);
        oldPassTV = (TextView) dialogLayout.findViewById(R.id.old_pass_tv);
        newPassTV = (TextView) dialogLayout.findViewById(R.id.new_pass_tv);
        LinearLayout oldPassSection = (LinearLayout) dialogLayout.findViewById(R.id.set_password_old_password_section);
        oldPassET = (EditText) dialogLayout.findViewById(R.id.enter_old_password);

        hintMsg = (TextView) dialogLayout.findViewById(R.id.password_dialog_hint);

        confirmPassET.setEnabled(false);
        hintMsg.setTextColor(mContext.getResources().getColor(R.color.medium_grey));
        setHintMsg(getPassMinLengthString());
        confirmPassET.setHint(R.string.dialog_hint_confirm_pass);

        // Runs on every edit. Typing the sixth character enables the confirm field and clears the
        // hint, and deleting back to five disables it again and restores the hint. Text already in
        // the confirm field stays there.
        enterPassET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //enable confirm password field only once enough characters are entered
                if (s.length() >= 6) {
                    confirmPassET.setEnabled(true);
                    setHintMsg("");
                } else {
                    confirmPassET.setEnabled(false);
                    setHintMsg(getPassMinLengthString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The old-password section is shown only in change mode. In set mode it keeps whatever
        // visibility the layout gives it.
        if (isPasswordSet) {
            newPassTV.setVisibility(View.VISIBLE);
            oldPassSection.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(changePasswordListener());
            setCustomTitle(R.string.change_password);
        } else {
            okBtn.setOnClickListener(setPasswordListener());
            setCustomTitle(R.string.set_password);
        }
    }

    /**
     * Checks run in this order: old password present, new one present, new one long enough,
     * confirmation present, then a match. The first failure sets the hint and the dialog stays
     * open. With "abcdef" and "abcdeg" every check passes until the last one, so the mismatch
     * message appears.
     */
    private View.OnClickListener changePasswordListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String oPass = oldPassET.getText().toString();
                String nPass = enterPassET.getText().toString();
                String cPass = confirmPassET.getText().toString();
                if (StringUtils.isNullOrEmpty(oPass)) {
                    setHintMsg(mContext.getString(R.string.please_enter_your_old_password));
                } else if (StringUtils.isNullOrEmpty(nPass)) {
                    setHintMsg(R.string.new_password_field_cannot_be_blank_);
                } else if (!VippieUserUtil.isPasswordLongEnough(nPass)) {
                    setHintMsg(getPassMinLengthString());
                } else if (StringUtils.isNullOrEmpty(cPass)) {
                    setHintMsg(R.string.dialog_hint_confirm_pass);
                } else if (passwordEquals(nPass, cPass)) {
                    passManager.changePassword(oPass, nPass);
                    dismiss();
                } else {
                    setHintMsg(R.string.new_passwords_mismatch);
                }
            }

        };
    }

    /**
     * Checks only length and then a match. An empty confirmation simply fails the match and shows
     * the mismatch message.
     */
    private View.OnClickListener setPasswordListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pass = enterPassET.getText().toString();
                String cPass = confirmPassET.getText().toString();
                if (!VippieUserUtil.isPasswordLongEnough(pass)) {
                    setHintMsg(getPassMinLengthString());
                } else if (passwordEquals(pass, cPass)) {
                    passManager.setPassword(pass);
                    dismiss();
                } else {
                    setHintMsg(R.string.passwords_mismatch);
                }
            }

        };
    }

    /**
     * An empty or null first password never counts as a match, even if the confirmation is empty
     * too.
     */
    private boolean passwordEquals(String pass, String cPass) {
        return (!StringUtils.isNullOrEmpty(pass) && (pass.equals(cPass)));
    }

    public void setHintMsg(int stringRes) {
        setHintMsg(mContext.getString(stringRes));
    }

    public void setHintMsg(String msg) {
        hintMsg.setText(msg);
    }

    /**
     * Builds the message once, putting 6 into the resource's format string, caches it in
     * minPassLengthMsg, and then reuses it.
     */
    private String getPassMinLengthString() {
        if (StringUtils.isNullOrEmpty(minPassLengthMsg)) {
            minPassLengthMsg = String.format(mContext.getString(R.string.dialog_hint_pass_requirement2), Integer.valueOf(6));
        }
        return minPassLengthMsg;
    }

}
