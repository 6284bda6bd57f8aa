/*
 * Asks the user for a line of text in a dialog over a transparent, full-size window, so only the
 * dialog is visible. The field is prefilled from the "edit_text" extra. OK returns the entered
 * text in the "edttext_path" extra with RESULT_OK. Cancel sets no result, leaving the default
 * RESULT_CANCELED. Closing the dialog either way finishes the activity through its dismiss
 * listener.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;

public class EditTextDialogActivity extends BaseActivity {

    private AlertDialog dialog;
    /**
     * Defaults to an empty string, so the field starts blank when the extra is absent.
     */
    String initialText = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), "EditTextDialogActivity Init", e);
        }

        setContentView(R.layout.activity_edit_text_dialog);
        // Makes the activity's own window invisible so only the dialog shows on top of the
        // previous screen.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        Analytics.trackScreen(getActivity(), "Edit TextView");

        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("edit_text")) {
            initialText = this.getIntent().getExtras().getString("edit_text");
        }

        showEditDialog();
    }

    /**
     * Dismisses the dialog if it is showing, cancels it, and clears the field, so a later
     * showEditDialog starts from no dialog.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void showEditDialog() {
        try
        {
            // Ensures only one dialog exists even if showEditDialog is called again.
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(NetworkUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.enter_text);
            // Back presses and outside touches do not close the dialog, so it ends only through OK
            // or Cancel.
            builder.setCancelable(false);
            final EditText editText = new EditText(getActivity());
            editText.setHint(R.string.enter_your_text);
            editText.setText(initialText);
            // Single-line text whose keyboard capitalizes the first letter of each sentence.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            builder.setView(editText);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                // The dialog parameter shadows the field and refers to the dialog that was
                // clicked. The activity is finished by the dismiss listener, not in this handler.
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        String text = editText.getText().toString();

                        Intent intent = new Intent();
                        intent.putExtra("edttext_path", text);
                        setResult(Activity.RESULT_OK, intent);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
            // Every way the dialog closes ends here, so the transparent activity is never left
            // open without a dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
