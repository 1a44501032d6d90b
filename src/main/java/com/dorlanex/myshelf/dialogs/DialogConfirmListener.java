/*
 * Only the positive answer produces a call; cancel and back produce none.
 */
package com.dorlanex.myshelf.dialogs;

/**
 * Implemented by the host activity of a confirm dialog: called when the user confirms.
 */
public interface DialogConfirmListener {
    void onConfirm();
}
