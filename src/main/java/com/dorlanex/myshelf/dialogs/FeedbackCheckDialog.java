/*
 * Builds an AlertDialog with a RatingBar and a comment box. OK starts a SendFeedbackTask on the
 * AsyncTask thread pool, carrying the instanceUID and receipt id from the fragment arguments. The
 * task looks up the seller's session and calls LoyaltyApi.addReceiptFeedback off the main thread,
 * then shows a toast on the main thread. Everything the task needs is copied into it at click
 * time, so it holds no reference to the dialog or the activity.
 */
package com.dorlanex.myshelf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.utils.JsonUtils;
import com.dorlanex.myshelf.utils.ToastHelper;

/**
 * Rates one receipt with stars and a comment, sent to receipt/add_feedback.
 */
public class FeedbackCheckDialog extends DialogFragment {
    private static final String ARG_INSTANCE_UID = "instanceUID";
    private static final String ARG_RECEIPT_ID = "receiptId";

    /**
     * The ids go into the arguments Bundle so they survive fragment recreation; they are read back
     * only when OK is pressed.
     */
    public static FeedbackCheckDialog newInstance(String instanceUID, String receiptId) {
        Bundle args = new Bundle();
        args.putString(ARG_INSTANCE_UID, instanceUID);
        args.putString(ARG_RECEIPT_ID, receiptId);
        FeedbackCheckDialog dialog = new FeedbackCheckDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog provides the container, so any
        // layout parameters on the root are not applied.
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        final RatingBar rating = (RatingBar) root.findViewById(R.id.feedbackRating);
        final EditText comment = (EditText) root.findViewById(R.id.feedbackComment);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feedback_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context keeps the final toast possible after the dialog
                        // and its activity are gone. The rating is truncated to an int: 3.5 stars
                        // sends 3.
                        new SendFeedbackTask(getActivity().getApplicationContext(),
                                getArguments().getString(ARG_INSTANCE_UID), getArguments().getString(ARG_RECEIPT_ID),
                                (int) rating.getRating(), comment.getText().toString())
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A static nested class, so it holds no reference to the fragment; it keeps only strings, an
     * int and the application context.
     */
    private static class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final String instanceUID, receiptId, comment;
        private final int feedback;

        SendFeedbackTask(Context context, String instanceUID, String receiptId, int feedback, String comment) {
            this.context = context;
            this.instanceUID = instanceUID;
            this.receiptId = receiptId;
            this.feedback = feedback;
            this.comment = comment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The session lookup and the request both run on the pool thread.
                LoyaltyApi.SellerSession session = UserInfoStore.getSellerSession(context,
                        SellerServiceStore.getSeller(context, instanceUID));
                // True only when JsonUtils judges the reply a success; any other reply shows the
                // connection error toast.
                return JsonUtils.isSuccess(LoyaltyApi.addReceiptFeedback(session, receiptId, feedback, comment));
            } catch (Exception e) {
                // Any exception from the lookup or the request is logged and becomes false, so the
                // user sees the error toast instead of a crash.
                Log.e("FeedbackCheckDialog", "Error while sending receipt feedback", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the main thread after doInBackground; success and failure differ only in the
            // message shown.
            ToastHelper.show(context, sent ? R.string.feedback_toast_sent : R.string.uni_toast_error_connection);
        }
    }
}
