/*
 * Supplies one list row for each voucher in the given list, showing its code, use count, amount
 * saved, an expiry or inactive line and a checkmark. For each row, getView takes a recycled or
 * newly inflated view. buildUI then looks up that view's children into the shared label fields,
 * and updateViewForVoucher fills them from the voucher at that position. The two helpers must run
 * in that order because they pass data only through those fields.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Voucher;

import java.util.ArrayList;
import java.util.Date;

public class VoucherAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; getCount and getItem read it on every call.
     */
    private ArrayList<Voucher> vouchers;

    /**
     * These child views are overwritten on every getView call, so they point into the row
     * currently being bound and mean nothing between calls.
     */
    private TextView codeLabel;
    private TextView discountLabel;
    private TextView countLabel;
    private TextView expireLabel;
    private ImageView checkmarkIcon;

    private View thisView;

    public VoucherAdapter(Context context, ArrayList<Voucher> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.vouchers.size();
    }

    @Override
    public Voucher getItem(int position) {
        return this.vouchers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous voucher's text, colours and checkmark;
        // updateViewForVoucher sets each of them again, so nothing carries over.
        if(convertView != null) {
            thisView = convertView;
        } else {
            thisView = inflater.inflate(R.layout.voucher_list_entry_layout, null);
        }

        buildUI();
        updateViewForVoucher(getItem(position));

        return(thisView);
    }

    private void buildUI() {
        codeLabel = (TextView)thisView.findViewById(R.id.codeLabel);
        discountLabel = (TextView) thisView.findViewById(R.id.discountLabel);
        countLabel = (TextView)thisView.findViewById(R.id.usesLabel);
        expireLabel = (TextView)thisView.findViewById(R.id.expireLabel);
        checkmarkIcon = (ImageView)thisView.findViewById(R.id.checkmarkIcon);
    }

    private void updateViewForVoucher(Voucher voucher) {
        codeLabel.setText(voucher.code);
        countLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.number_of_uses) + " : " + voucher.uses_local);
        discountLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_saved) + " : " + Utilities.formatPrice(voucher.discount_local));

        // Status "0" takes precedence over the stop date: such a voucher shows the red inactive
        // label whatever its date.
        if (voucher.status.equals("0")) {
            expireLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.inactive));
            expireLabel.setTextColor(Color.RED);
        } else {
            // check the expire date
            Date expire = Utilities.getDateFromString(voucher.stop);
            // compareTo is zero or negative when the stop date is now or earlier, so a stop at
            // exactly the current moment already counts as expired; a stop one day ahead takes the
            // grey branch.
            if(expire.compareTo(new Date()) <= 0) {
                // expired
                expireLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.expired) + " : " + Utilities.getNiceStringFromDateString(voucher.stop));
                expireLabel.setTextColor(Color.RED);
            } else {
                expireLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.number_of_uses) + " : " + Utilities.getNiceStringFromDateString(voucher.stop));
                expireLabel.setTextColor(Color.DKGRAY);
            }
        }

        codeLabel.setTextColor(Color.BLACK);
        countLabel.setTextColor(Color.DKGRAY);
        discountLabel.setTextColor(Color.DKGRAY);

        // The checkmark shows only when active_local equals the boxed Integer 1; INVISIBLE rather
        // than GONE keeps the icon's space so the row layout does not shift between vouchers.
        if(voucher.active_local.equals(1)) {
            checkmarkIcon.setVisibility(View.VISIBLE);
        } else {
            checkmarkIcon.setVisibility(View.INVISIBLE);
        }

    }
}
