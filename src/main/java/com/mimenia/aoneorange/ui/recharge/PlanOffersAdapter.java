/*
 * Binds the plan packages of PlanOffersActivity to cards in a RecyclerView. Each card shows a name
 * and description, then a button and validity line styled by whether the plan is active, plus an
 * auto-renewal checkbox. The entry with plan id 0 gets a reduced look. Taps on the card, its
 * button and its checkbox are all forwarded, with the position, to handleClick on the context, so
 * the context given to the constructor must implement ClickEvents.
 */
package com.mimenia.aoneorange.ui.recharge;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimenia.aoneorange.R;

import java.util.ArrayList;

public class PlanOffersAdapter extends RecyclerView.Adapter<PlanOffersAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so changes to it appear only after the adapter is
     * notified.
     */
    private ArrayList<PlanOffersActivity.APackage> mDataset;
    private Context context;

    public PlanOffersAdapter(ArrayList<PlanOffersActivity.APackage> myDataset, Context ctx) {
        mDataset = myDataset;
        context = ctx;
    }

    /**
     * Looks up the card's child views once so each binding can reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View v;
        private TextView mTVTitle;
        private TextView mTVBriefDesc;
        private Button mBTNAmount;
        private TextView mTVValidity;
        private CheckBox mCheckBoxAutoRenewal;

        public ViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            mTVTitle = (TextView) itemView.findViewById(R.id.TVTitle);
            mTVBriefDesc = (TextView) itemView.findViewById(R.id.TVBriefDesc);
            mBTNAmount = (Button) itemView.findViewById(R.id.BTNAmount);
            mTVValidity = (TextView) itemView.findViewById(R.id.TVValidity);
            mCheckBoxAutoRenewal = (CheckBox) itemView.findViewById(R.id.checkBoxAutoRenewal);
        }
    }

    @Override
    public PlanOffersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.planoffers_element, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final PlanOffersActivity.APackage plan = mDataset.get(position);
        holder.mTVTitle.setText(plan.mPackageName);
        holder.mTVBriefDesc.setText(plan.mDescription);
        // Active plans show an Active button with white text and the expiry date, and only they
        // can toggle auto-renewal. Other plans show the price, e.g. amount 5 becomes 5$, and the
        // validity in days.
        if (plan.mStatus.equals("active")) {
            holder.mBTNAmount.setText("Active");
            holder.mBTNAmount.setBackground(ContextCompat.getDrawable(context, R.drawable.cornerbuttonshapeplanactive));
            holder.mBTNAmount.setTextColor(context.getResources().getColor(R.color.white_color));
            holder.mCheckBoxAutoRenewal.setEnabled(true);
            holder.mTVValidity.setText("Expire On :" + plan.mExpiry);
        } else {
            holder.mBTNAmount.setText(plan.mAmount + "$");
            holder.mBTNAmount.setBackground(ContextCompat.getDrawable(context, R.drawable.cornerbuttonshapeplans));
            holder.mBTNAmount.setTextColor(context.getResources().getColor(R.color.black_color));
            holder.mCheckBoxAutoRenewal.setEnabled(false);
            holder.mTVValidity.setText("Validity :" + plan.mServiceDuration + " days");
        }

        // Each binding sets the checked state explicitly, because a recycled holder still carries
        // the previous row's state.
        if (plan.mAutorenewal.equals("yes"))
            holder.mCheckBoxAutoRenewal.setChecked(true);
        else
            holder.mCheckBoxAutoRenewal.setChecked(false);

        // Plan id 0 hides the details with INVISIBLE, keeping their space, and overrides the
        // button set above with a Choose label in the plain style.
        if (plan.mPlanId.equals("0")) {
            holder.mCheckBoxAutoRenewal.setVisibility(View.INVISIBLE);
            holder.mTVValidity.setVisibility(View.INVISIBLE);
            holder.mTVBriefDesc.setVisibility(View.INVISIBLE);
            holder.mBTNAmount.setText("Choose");
            holder.mBTNAmount.setBackground(ContextCompat.getDrawable(context, R.drawable.cornerbuttonshapeplans));
            holder.mBTNAmount.setTextColor(context.getResources().getColor(R.color.black_color));
        } else {
            // Visibility is restored here, since a holder last used for plan id 0 may be reused
            // for another plan.
            holder.mCheckBoxAutoRenewal.setVisibility(View.VISIBLE);
            holder.mTVValidity.setVisibility(View.VISIBLE);
            holder.mTVBriefDesc.setVisibility(View.VISIBLE);
        }

        // position is captured at bind time and all three listeners pass it; handleClick tells the
        // tapped view apart by its first argument. A context that does not implement ClickEvents
        // fails with ClassCastException on the first tap.
        holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClickEvents) context).handleClick(v, position);
            }
        });

        holder.mBTNAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClickEvents) context).handleClick(v, position);
            }
        });

        holder.mCheckBoxAutoRenewal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClickEvents) context).handleClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Implemented by the hosting context to receive taps; v is the card, the amount button or the
     * checkbox.
     */
    interface ClickEvents {
        public void handleClick(View v, int pos);
    }
}
