/*
 * Dialog that asks for an email address and checks it on every keystroke. The text watcher on the
 * input field uses EmailValidator to enable the OK button and clear the hint, or to disable it and
 * show a warning. The caller attaches the OK action through setOkBtnListener, can swap the button
 * for a progress bar while work runs, and reads the trimmed input afterwards.
 */
package com.dalromex.vcall.features.profile.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.ui.CustomAlertDialog;
import com.dalromex.vcall.util.CustomTextWatcher;
import com.dalromex.vcall.util.EmailValidator;

public class SetEmailDialog extends CustomAlertDialog {
    private EditText enterVippieId;
    private TextView msg;
    private ImageButton okBtn;
    private ProgressBar setVippieIdProgress;
    private TextView hintMsg;
    private Activity mContext;

    public SetEmailDialog(Activity app) {
        super(app);
        mContext = app;
        initView();
    }

    /**
     * The layout is inflated before any lookups, because every findViewById below searches the
     * view that setView returns.
     */
    private void initView() {
        setCustomTitle(R.string.my_profile_set_email_address);
        View dialogLayout = setView(R.layout.set_email_dialog);

        enterVippieId = (EditText) dialogLayout.findViewById(R.id.set_vippie_id_et);
        msg = (TextView) dialogLayout.findViewById(R.id.set_vippie_id_et);
        okBtn = (ImageButton) dialogLayout.findViewById(R.id.set_vippie_id_ok_btn);
        setVippieIdProgress = (ProgressBar) dialogLayout.findViewById(R.id.set_vippie_id_proggress_bar);
        hintMsg = (TextView) dialogLayout.findViewById(R.id.set_vippie_id_hint);

        // The watcher's overrides give CustomTextWatcher the field to watch, the validity test,
        // and what to do in each case. OK is enabled only while the text passes EmailValidator,
        // and the white colour is used for valid text.
        enterVippieId.addTextChangedListener(new CustomTextWatcher(mContext) {

            @Override
            public EditText getEditText() {
                return enterVippieId;
            }

            @Override
            public boolean isTextValid(String email) {
                return EmailValidator.isValidEmail(email);
            }

            @Override
            public void onValidText() {
                hintMsg.setText("");
                okBtn.setEnabled(true);
            }

            @Override
            public void onInValidText() {
                hintMsg.setText("Plese enter valid email address");
                okBtn.setEnabled(false);
            }

            @Override
            protected int getValidTextColor() {
                return Color.WHITE;
            }

        });
    }

    /**
     * Validation only switches OK on and off; what happens on a press is left to the caller's
     * listener.
     */
    public void setOkBtnListener(View.OnClickListener l) {
        okBtn.setOnClickListener(l);
    }

    public void setHintMsg(int stringRes) {
        setHintMsg(mContext.getString(stringRes));
    }

    public void setHintMsg(String msg) {
        hintMsg.setText(msg);
    }

    /**
     * Toggles between the two views: if OK is visible it is hidden and the progress bar is shown,
     * otherwise the reverse. A second call restores the first state, so calls should come in pairs
     * around the pending work.
     */
    public void switchVisibilityOfBtnAndProgress() {
        boolean okBtnVisibile = okBtn.getVisibility() == View.VISIBLE;
        okBtn.setVisibility(okBtnVisibile ? View.GONE : View.VISIBLE);
        setVippieIdProgress.setVisibility(okBtnVisibile ? View.VISIBLE : View.GONE);
    }

    public String getUserInputEmail() {
        return enterVippieId.getText().toString().trim();
    }
}
