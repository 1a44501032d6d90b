/*
 * A ConfirmDialog that only sets the delete-messages question; the host activity's onConfirm acts
 * on a yes.
 */
package com.dorlanex.myshelf.dialogs;

import com.dorlanex.myshelf.R;

/**
 * Confirms deleting all of the seller's messages.
 */
public class DeleteMessageDialog extends ConfirmDialog {
    public static DeleteMessageDialog newInstance() {
        return new DeleteMessageDialog();
    }

    @Override
    protected int getMessage() {
        return R.string.dialog_delete_messages;
    }
}
