/*
 * Dialog for choosing a vcall ID that checks the text on every keystroke. The text watcher asks
 * VippieUserUtil for a result string resource, enables OK only when it is the "username correct"
 * id, and otherwise shows that resource's text as the hint. As in the email dialog, the caller
 * supplies the OK action, toggles the button and the progress bar, and reads the trimmed input.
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
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.util.VippieUserUtil;

public class SetVippieIdDialog extends CustomAlertDialog {
    private EditText enterVippieId;
    private TextView msg;
    private ImageButton okBtn;
    private ProgressBar setVippieIdProgress;
    private TextView hintMsg;
    private Activity mContext;

    public SetVippieIdDialog(Activity app) {
        super(app);
        mContext = app;
        initView();
    }

    private void initView() {
        setCustomTitle("Set vcall ID");
        View dialogLayout = setView(R.layout.set_vippie_id_dialog);

        enterVippieId = (EditText) dialogLayout.findViewById(R.id.set_vippie_id_et);
        msg = (TextView) dialogLayout.findViewById(R.id.set_vippie_id_et);
        okBtn = (ImageButton) dialogLayout.findViewById(R.id.set_vippie_id_ok_btn);
        setVippieIdProgress = (ProgressBar) dialogLayout.findViewById(R.id.set_vippie_id_proggress_bar);
        hintMsg = (TextView) dialogLayout.findViewById(R.id.set_vippie_id_hint);

        enterVippieId.addTextChangedListener(new CustomTextWatcher(mContext) {

            @Override
            public EditText getEditText() {
                return enterVippieId;
            }

            // Validity depends on which resource id comes back: only
            // set_username_msg_username_correct counts as valid. The resolved text is stored in
            // the watcher's invalidHintText for onInValidText to show. Empty or null input is
            // invalid without a lookup, so the hint keeps the previous message.
            @Override
            public boolean isTextValid(String vippieId) {
                boolean valid = false;
                if (!StringUtils.isNullOrEmpty(vippieId)) {
                    int isVippieIdValidRes = VippieUserUtil.isVippieIdValidWithExplain(vippieId);
                    if (R.string.set_username_msg_username_correct == isVippieIdValidRes) {
                        valid = true;
                    }
                    invalidHintText = SetVippieIdDialog.this.mContext.getString(isVippieIdValidRes);
                }
                return valid;
            }

            @Override
            public void onValidText() {
                hintMsg.setText("");
                okBtn.setEnabled(true);
            }

            @Override
            public void onInValidText() {
                // Shows the text stored by the last non-empty check in isTextValid.
                hintMsg.setText(invalidHintText);
                okBtn.setEnabled(false);
            }

            @Override
            protected int getValidTextColor() {
                return Color.WHITE;
            }

        });
    }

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
     * Swaps which of OK and the progress bar is visible. Calling it twice restores the original
     * state.
     */
    public void switchVisibilityOfBtnAndProgress() {
        boolean okBtnVisibile = okBtn.getVisibility() == View.VISIBLE;
        okBtn.setVisibility(okBtnVisibile ? View.GONE : View.VISIBLE);
        setVippieIdProgress.setVisibility(okBtnVisibile ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the field text with surrounding whitespace removed, so the caller gets "name" for "
     * name ".
     */
    public String getUserInputName() {
        return enterVippieId.getText().toString().trim();
    }
}
