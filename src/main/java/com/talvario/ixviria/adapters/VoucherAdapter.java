/*
 * Lists vouchers with an image, a group description, an HTML value description and a checkbox. It
 * tracks one chosen voucher through the isChecked flag on each result and the currentSelected
 * index. Checking a box clears every other voucher's flag and redraws the list, while unchecking
 * clears the choice. getCurrentVoucher returns the voucher at currentSelected, or null when the
 * index is -1.
 */
package com.talvario.ixviria.adapters;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.response.VouchersResponse;

import com.bumptech.glide.Glide;

import java.util.List;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {
    private List<VouchersResponse.Result> vouchers = null;
    /**
     * Index into vouchers of the chosen voucher, or -1 for none; setVouchers does not reset it.
     */
    private int currentSelected = -1;

    /**
     * Sets isChecked true only at newSelected and false everywhere else, writing each item back
     * into the list. It then redraws all rows so the checkboxes match the flags.
     */
    private void unselectedAll(int newSelected){
        for (int i = 0; i < vouchers.size(); i++){
            VouchersResponse.Result voucher = vouchers.get(i);
            voucher.isChecked = (i == newSelected);
            vouchers.set(i, voucher);
        }
        notifyDataSetChanged();
    }

    public VouchersResponse.Result getCurrentVoucher(){
        if (currentSelected >= 0){
            return vouchers.get(currentSelected);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // vouchers is null until setVouchers is called, so the count is zero then.
        return vouchers != null ? vouchers.size() : 0;
    }

    public void setVouchers(List<VouchersResponse.Result> vouchers) {
        this.vouchers = vouchers;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VoucherViewHolder holder, int position) {
        VouchersResponse.Result voucher = vouchers.get(position);
        // valueDescription is parsed as HTML, and the link movement method on the next line makes
        // its links tappable.
        holder.descriptionTextView.setText(Html.fromHtml(voucher.valueDescription));
        holder.descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.groupDescriptionTextView.setText(voucher.description);
        Glide.with(holder.chooseRewardImageView.getContext())
                .load(voucher.imageUrl).centerCrop()
                .into(holder.chooseRewardImageView);
        // The box is set from the model on every bind because a recycled holder keeps the previous
        // row's checked state.
        holder.chooseRewardCheckBox.setChecked(voucher.isChecked);
        holder.chooseRewardCheckBox.setOnClickListener(view -> {
            // By the time the click listener runs the box has already toggled, so isChecked here
            // is the new state.
            if (holder.chooseRewardCheckBox.isChecked()) {
                unselectedAll(position);
                currentSelected = position;
            } else {
                voucher.isChecked = false;
                currentSelected = -1;
            }
        });

        // a single voucher is selected automatically
        if (getItemCount() == 1){
            holder.chooseRewardCheckBox.setChecked(true);
            currentSelected = position;
        }
    }

    @Override
    public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View voucherItem = layoutInflater.inflate(R.layout.item_voucher, parent, false);
        return new VoucherViewHolder(voucherItem);
    }

    public static class VoucherViewHolder extends RecyclerView.ViewHolder {

        private final TextView groupDescriptionTextView;
        private final TextView descriptionTextView;
        private final CheckBox chooseRewardCheckBox;
        private final ImageView chooseRewardImageView;

        public VoucherViewHolder(View rootView) {
            super(rootView);
            chooseRewardImageView = rootView.findViewById(R.id.chooseRewardImageView);
            groupDescriptionTextView = rootView.findViewById(R.id.groupDescriptionTextView);
            descriptionTextView = rootView.findViewById(R.id.descriptionTextView);
            chooseRewardCheckBox = rootView.findViewById(R.id.chooseRewardCheckBox);
        }
    }
}
