/*
 * Base class for yes/no dialogs. Subclasses supply only a message string resource, and
 * onCreateDialog wraps it in an AlertDialog with OK and Cancel. The activity is fetched when OK is
 * clicked, not stored, so the answer goes to whichever activity hosts the fragment at that moment.
 */
package com.dorlanex.myshelf.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks a yes/no question. Yes calls onConfirm() on the host activity, which implements
 * DialogConfirmListener; no only closes the dialog.
 */
public abstract class ConfirmDialog extends DialogFragment {
    protected abstract int getMessage();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A host that does not implement the interface gets no call, and the
                        // dialog still closes.
                        if (getActivity() instanceof DialogConfirmListener) {
                            ((DialogConfirmListener) getActivity()).onConfirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
