/*
 * Shows a contact's call details in a RecyclerView from a list of string maps, one row per call.
 * In its collapsed state it shows at most three calls, and if there are more it replaces the
 * fourth row with a "View More" row. Tapping that row calls showAll and refreshes the list, after
 * which getItemCount and onBindViewHolder show every entry. The collapsed layout depends on
 * getItemCount and onBindViewHolder using the same limit of three.
 */
package com.mimenia.aoneorange.ui.calllog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
    /**
     * Each map must contain calldate, calltypeicon (a drawable resource id written as a decimal
     * string), calltype and duration.
     */
    private ArrayList<HashMap<String, String>> userArrayList;
    private Context context;
    private boolean mShowAll = false;


    public HistoryListAdapter(Context mContext, ArrayList<HashMap<String, String>> userArrayList) {
        this.context = mContext;
        this.userArrayList = userArrayList;
    }


    @Override
    public HistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_row_calldetails, parent, false);
        HistoryListAdapter.ViewHolder vh = new HistoryListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(HistoryListAdapter.ViewHolder holder, int position) {
        // Position 3 exists while collapsed only when the list has more than three entries, so the
        // fourth entry is never shown until the list is expanded.
        if (!mShowAll && position==3){
            holder.callDate.setText("View More");
            holder.callTypeIcon.setVisibility(View.GONE);
            holder.callType.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
            // The listener is on the date text only; nothing in this adapter resets mShowAll, so
            // once expanded the list stays expanded.
            holder.callDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAll();
                    notifyDataSetChanged();
                }
            });

        }else {
            // A recycled holder may come from the "View More" row with these views hidden, so they
            // are made visible again.
            holder.callTypeIcon.setVisibility(View.VISIBLE);
            holder.callType.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);
            HashMap<String, String> details = userArrayList.get(position);
            String date = details.get("calldate");
            String calltypeicon = details.get("calltypeicon");
            String calltype = details.get("calltype");
            String duration = details.get("duration");
            holder.callDate.setText(date);
            // The stored string is parsed into a resource id; a value that is not numeric throws
            // NumberFormatException.
            holder.callTypeIcon.setImageResource(Integer.parseInt(calltypeicon));
            holder.callType.setText(calltype);
            holder.duration.setText(duration);
        }
    }
    public void showAll(){
        mShowAll = true;
    }
    @Override
    public int getItemCount() {
        // For example, 2 entries give 2 rows, while 10 entries give 4 rows when collapsed (three
        // calls and "View More") and 10 when expanded.
        int modified = 0;
        if(!mShowAll){
            if(userArrayList.size()<=3)
                modified = userArrayList.size();
            else
                modified = 4;
        }else{
            modified = userArrayList.size();
        }
        return modified;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
        public TextView callDate,callType,duration;
        public ImageView callTypeIcon;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            callDate = (TextView)v.findViewById(R.id.TVDetailDate);
            callTypeIcon = (ImageView)v.findViewById(R.id.IVCallTypeDeatailIcon);
            callType = (TextView)v.findViewById(R.id.TVDetailsType);             duration = (TextView)v.findViewById(R.id.TVDetailsDur);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
}
