/*
 * A ConfirmDialog whose question is the clear-cart string; confirming calls the host activity's
 * onConfirm.
 */
package com.dorlanex.myshelf.dialogs;

import com.dorlanex.myshelf.R;

/**
 * Confirms clearing the cart.
 */
public class ClearCartDialog extends ConfirmDialog {
    public static ClearCartDialog newInstance() {
        return new ClearCartDialog();
    }

    @Override
    protected int getMessage() {
        return R.string.dialog_clear_cart;
    }
}
