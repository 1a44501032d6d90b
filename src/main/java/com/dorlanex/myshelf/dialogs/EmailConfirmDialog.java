/*
 * Inflates dialog_email_confirm as the fragment's view and wires its button to onClick. The
 * trimmed code is checked only for being empty. Any other text goes to loginWithRegisterToken,
 * which requires the host to be LoginActivity; from any other host the cast throws
 * ClassCastException. isShowing lets the host check whether the dialog is still up.
 */
package com.dorlanex.myshelf.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorlanex.myshelf.LoginActivity;
import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.utils.ToastHelper;

/**
 * Takes the code mailed to a known email address and hands it to LoginActivity. It stays open
 * until LoginActivity dismisses it, so a wrong code can be typed again.
 */
public class EmailConfirmDialog extends DialogFragment implements View.OnClickListener {
    private EditText codeEdit;

    public static EmailConfirmDialog newInstance() {
        return new EmailConfirmDialog();
    }

    public boolean isShowing() {
        // False before the dialog is created and after it is gone, when getDialog() returns null.
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_email_confirm, container, false);
        codeEdit = (EditText) root.findViewById(R.id.emailConfirmCode);
        Button confirmButton = (Button) root.findViewById(R.id.emailConfirmButton);
        confirmButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Trimming means a code made only of spaces counts as empty and gets the toast.
        String code = codeEdit.getText().toString().trim();
        if (code.isEmpty()) {
            ToastHelper.show(getActivity(), R.string.uni_toast_code_empty);
        } else {
            ((LoginActivity) getActivity()).loginWithRegisterToken(code);
        }
    }
}
