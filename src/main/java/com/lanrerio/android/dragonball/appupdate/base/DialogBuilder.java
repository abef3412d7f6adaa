/*
 * Wraps a Dialog inflated from dialog_update, with a title, a message and up to three buttons,
 * behind chained setters. Each set*Button call makes its button visible, and the negative and
 * neutral buttons also reveal their divider. Each installs a handler that runs the caller's
 * listener first and then dismisses the dialog if it is showing. The cancel, dismiss and
 * cancelable setters pass straight through to the Dialog. show() opens the dialog at most once per
 * builder.
 */
package com.lanrerio.android.dragonball.appupdate.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

public class DialogBuilder {

    /**
     * Created in the constructor and never replaced, so every setter works on the same dialog.
     */
    private Dialog dialog;

    private TextView title;
    private TextView content;

    /**
     * Bound to the left button in the layout.
     */
    private Button positive;
    private Button neutral;
    private Button negative;
    private View midDivider;
    private View rightDivider;

    /**
     * Set on the first show() and never cleared.
     */
    private boolean shown;

    public DialogBuilder(Activity activity) {
        dialog = new Dialog(activity, R.style.appupdate_dialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
        dialog.setContentView(view);

        title = (TextView) view.findViewById(R.id.dialog_title);
        content = (TextView) view.findViewById(R.id.dialog_content);

        positive = (Button) view.findViewById(R.id.dialog_left_btn);
        neutral = (Button) view.findViewById(R.id.dialog_mid_btn);
        negative = (Button) view.findViewById(R.id.dialog_right_btn);

        midDivider = view.findViewById(R.id.dialog_mid_btn_line);
        rightDivider = view.findViewById(R.id.dialog_right_btn_line);
    }

    public DialogBuilder setTitle(CharSequence _title) {
        title.setText(_title);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        content.setText(message);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        positive.setVisibility(View.VISIBLE);
        positive.setText(text);
        // The caller's listener runs before the dismiss, so it still sees the dialog as showing.
        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        // Only the right and middle buttons have dividers, and the left button is shown without
        // one.
        rightDivider.setVisibility(View.VISIBLE);
        negative.setVisibility(View.VISIBLE);
        negative.setText(text);
        negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    public DialogBuilder setNeutralButton(CharSequence text, final View.OnClickListener listener) {
        midDivider.setVisibility(View.VISIBLE);
        neutral.setVisibility(View.VISIBLE);
        neutral.setText(text);
        neutral.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    public DialogBuilder setOnCancelListener(
            DialogInterface.OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
        return this;
    }

    public DialogBuilder setOnDismissListener(
            DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * Later calls do nothing, even after the dialog has been dismissed, so showing it again needs
     * a new builder.
     */
    public void show() {
        if (!shown) {
            shown = true;
            dialog.show();
        }
    }
}
