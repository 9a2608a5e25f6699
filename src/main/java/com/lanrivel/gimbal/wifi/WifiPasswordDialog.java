/*
 * Asks for a Wi-Fi password and reports the outcome to the OnPasswordListener given at
 * construction. Both buttons share one click listener. The cancel button calls onCancel and
 * cancels the dialog, and any other click passes the typed text to onConfirm and dismisses it.
 */
package com.lanrivel.gimbal.wifi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanrivel.gimbal.R;

public class WifiPasswordDialog extends Dialog {

    public WifiPasswordDialog(Context context, OnPasswordListener listener){
        super(context);
        this.listener = listener;
    }

    private Button cancelButton;
    private Button confirmButton;
    private EditText passwordInput;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.wifiDialogCancel){
                passwordInput = null;
                listener.onCancel();
                WifiPasswordDialog.this.cancel();
            }else {
                // The text is read at click time and may be empty.
                listener.onConfirm(passwordInput.getText().toString());
                WifiPasswordDialog.this.dismiss();
            }
        }
    };

    private OnPasswordListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi);
        setTitle(R.string.wifi_title);

        passwordInput = findViewById(R.id.edit_passwd);

        cancelButton = findViewById(R.id.wifiDialogCancel);
        confirmButton = findViewById(R.id.wifiDialogCertain);

        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

    }

    /**
     * Each button press triggers exactly one of these callbacks; the listener must not be null
     * because both branches call it.
     */
    public interface OnPasswordListener {
        void onCancel();
        void onConfirm(String password);
    }
}
