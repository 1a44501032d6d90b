/*
 * Shows a title-less dialog for choosing how many units of one item go into the cart, with a text
 * field that starts at 1 and a seek bar from 0 to 100 that overwrites the field as it moves.
 * Confirming, by the button or the keyboard's Done action, parses the field as a float and stores
 * it through CartStorage under the instance uid and item id from the arguments. It then tells the
 * hosting activity through QuantityListener when the activity implements it. The button also
 * dismisses the dialog; Done leaves it open.
 */
package com.dorlanex.myshelf.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.data.CartStorage;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.utils.LoadingIndicator;
import com.dorlanex.myshelf.utils.ToastHelper;

public class QuantityDialog
    extends DialogFragment
    implements View.OnClickListener {

    /**
     * Assigned in onCreateView; confirmQuantity and setValueText read it, so they must not run
     * before the view is created.
     */
    private EditText valueInput;

    /* Id of the item the quantity is chosen for */
    private String itemId;
    /* Instance uid, also used to look up the seller */
    private String instanceUid;

    private void setDefaultValue() {
        setValueText("1");
    }

    /**
     * An empty field shows a toast and saves nothing. Text that is not a float, such as "abc" or
     * "1,5", falls back to 1, while "2.5" saves 2.5.
     */
    private void confirmQuantity() {
        String quantityRaw = valueInput.getText().toString();

        if (quantityRaw.isEmpty()) {
			ToastHelper.show(getActivity(), R.string.uni_toast_quantity_empty);
        } else {
            float quantity = 1f;

            try {
                quantity = Float.parseFloat(quantityRaw);
            } catch (NumberFormatException ex) {
                // Swallow exception. The default value fits best here.
            }

			// The activity is notified only after the quantity has been stored.
			CartStorage.saveQuantity(getActivity(), instanceUid, itemId, quantity);

			FragmentActivity activity = getActivity();
			if (activity instanceof QuantityListener) {
				((QuantityListener)activity).onQuantityConfirmed();
			}
        }
    }

    /**
     * Clears the field first and then appends, so the field ends up holding exactly val.
     */
    private void setValueText(String val) {
        valueInput.setText("");
        valueInput.append(val);
    }

    private class QuantitySeekListener
        implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every progress change, including ones not made by the user, replaces whatever was
            // typed; moving the bar to 0 writes "0".
            setValueText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * The keys written here are the ones onCreateView reads back, so both sides must be changed
     * together.
     */
    public static QuantityDialog newInstance(String instanceUid,
                                             String itemId,
                                             boolean hasUnits) {
        QuantityDialog fragment = new QuantityDialog();

        Bundle args = new Bundle();
        args.putString("quantityInstanceUID", instanceUid);
		args.putString("quantityItemId", itemId);
        args.putBoolean("quantityDecimalFlag", hasUnits);
        fragment.setArguments(args);
        return fragment;
    }

    /*
        MEMBER INTERFACE
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // instanceUid serves both as the seller lookup key and as the cart key passed to
        // saveQuantity.
        Bundle args = getArguments();
        instanceUid = args.getString("quantityInstanceUID");
		itemId = args.getString("quantityItemId");
        args.getBoolean("quantityDecimalFlag");
        Seller seller = SellerServiceStore.getSeller(getActivity(), instanceUid);

        View dialog = inflater.inflate(R.layout.fragment_dialog_quantity_select, container, false);
        valueInput = (EditText)dialog.findViewById(R.id.dialogQuantitySelectValue);
        SeekBar valueSlide = (SeekBar)dialog.findViewById(R.id.dialogQuantitySelectSeekBar);
        Button valueButton = (Button)dialog.findViewById(R.id.dialogQuantitySelectButton);
        LoadingIndicator.styleButtonBackground(valueButton, seller);
        valueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;

				// Only the Done action confirms. Other actions return false, so default handling still
				// applies.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					confirmQuantity();
					consumed = true;
				}
                return consumed;
            }
        });
        // Progress runs from 0 to 100, so the slider only sets whole numbers in that range; larger
        // or decimal amounts must be typed.
        valueSlide.setMax(100);
        valueSlide.setOnSeekBarChangeListener(new QuantitySeekListener());
        valueButton.setOnClickListener(this);
        // Start with a quantity of 1
        setDefaultValue();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /*
    OnClickListener interface elements
    */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialogQuantitySelectButton:
                // The dialog closes after confirmQuantity returns, also when the field was empty
                // and only the toast was shown.
                confirmQuantity();
                // Destroy this dialog fragment
                dismiss();
                break;
            default:
                break;
        }

    }

    /*
        CALLBACK INTERFACE
    */
    public interface QuantityListener {
		void onQuantityConfirmed();
    }
}
