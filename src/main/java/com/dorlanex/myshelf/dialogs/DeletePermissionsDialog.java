/*
 * A ConfirmDialog that only sets the delete-seller question; the host activity's onConfirm acts on
 * a yes.
 */
package com.dorlanex.myshelf.dialogs;

import com.dorlanex.myshelf.R;

/**
 * Confirms removing the seller from the account.
 */
public class DeletePermissionsDialog extends ConfirmDialog {
    public static DeletePermissionsDialog newInstance() {
        return new DeletePermissionsDialog();
    }

    @Override
    protected int getMessage() {
        return R.string.dialog_delete_seller;
    }
}
