/*
 * Shows the recharge options as a tappable list built from three parallel string and drawable
 * array resources. onCreateView rebuilds mVendorList from them and binds it through
 * RechargeListAdapter. A tap compares the row's vendor name with two string resources to open the
 * plans screen or the account screen.
 */
package com.mimenia.aoneorange.ui.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.ui.recharge.MyAccountActivity;
import com.mimenia.aoneorange.ui.recharge.PlanOffersActivity;

import java.util.ArrayList;

public class RechargeTab extends Fragment {

    private ArrayList<RechargeElement> mVendorList = new ArrayList<>();
    private ListView mLVRechargeList;
    RechargeListAdapter mRechargeListAdapter;
    Resources mRes;

    public RechargeTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wallet_recharge_tab, container, false);

        mLVRechargeList = (ListView) root.findViewById(R.id.LVRechargeList);

        mRes = inflater.getContext().getResources();
        // The three arrays are read by the same index. The loop length comes from vendornames, so
        // the description and icon arrays need at least that many entries.
        TypedArray vendornames = mRes.obtainTypedArray(R.array.vendornames);
        TypedArray vendordesc = mRes.obtainTypedArray(R.array.vendordescription);
        TypedArray vendoricon = mRes.obtainTypedArray(R.array.vendoricons);

        // A recreated view starts the list again, so vendors are not added twice.
        mVendorList.clear();
        for (int i = 0; i < vendornames.length(); i++) {
            RechargeElement ele = new RechargeElement();
            ele.vendorIcon = vendoricon.getDrawable(i);
            ele.vendorName = vendornames.getString(i);
            ele.vendorDesc = vendordesc.getString(i);
            mVendorList.add(ele);
        }
        // TypedArrays must be recycled once read. The drawables and strings already copied into
        // the elements stay usable.
        vendornames.recycle();
        vendordesc.recycle();
        vendoricon.recycle();

        mRechargeListAdapter = new RechargeListAdapter(getContext(), R.layout.walletrecharge_list_item, mVendorList);
        mLVRechargeList.setAdapter(mRechargeListAdapter);
        mLVRechargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Matching is by displayed name. A vendor whose name equals neither string
                // resource does nothing when tapped.
                if (mVendorList.get(position).vendorName.equals(getString(R.string.mbuzzzplans))) {
                    startActivity(new Intent(getContext(), PlanOffersActivity.class));
                }
                else if (mVendorList.get(position).vendorName.equals(getString(R.string.mbuzztopup))) {
                    startActivity(new Intent(getContext(), MyAccountActivity.class));
                }
            }
        });

        return root;
    }


    /**
     * One list row's data, filled once per index from the resource arrays.
     */
    private class RechargeElement {
        Drawable vendorIcon;
        String vendorName;
        String vendorDesc;
    }


    /**
     * Holds a row's child views in the row's tag, so recycled rows are rebound without new
     * lookups.
     */
    static class RechargeHolderAdapter {
        ImageView sIVIcon;
        TextView sTVOption;
        TextView sTVBriefInfo;
        ImageView sIVGo;
    }


    private class RechargeListAdapter extends ArrayAdapter<RechargeElement> {

        Context context;
        int layoutResourceId;
        ArrayList<RechargeElement> data = null;


        public RechargeListAdapter(@NonNull Context context, int resource,
                                   @NonNull ArrayList<RechargeElement> objects) {
            super(context, resource, objects);

            this.context = context;
            this.layoutResourceId = resource;
            this.data = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {
            View row = convertView;
            RechargeHolderAdapter holder = null;

            // A new row is inflated only when there is nothing to recycle; a recycled row keeps
            // its holder from the tag.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new RechargeHolderAdapter();

                holder.sIVIcon = (ImageView) row.findViewById(R.id.IVIcon);
                holder.sTVOption = (TextView) row.findViewById(R.id.TVOption);
                holder.sTVBriefInfo = (TextView) row.findViewById(R.id.TVBriefInfo);
                holder.sIVGo = (ImageView) row.findViewById(R.id.IVGo);

                row.setTag(holder);
            } else {
                holder = (RechargeHolderAdapter) row.getTag();
            }

            RechargeElement vendor = data.get(position);

            holder.sIVIcon.setImageDrawable(vendor.vendorIcon);
            holder.sTVOption.setText(vendor.vendorName);
            holder.sTVBriefInfo.setText(vendor.vendorDesc);
            // The arrow icon is tinted with the hint colour each time a row is bound, using the
            // context given to the adapter.
            holder.sIVGo.setColorFilter(ContextCompat.getColor(context, R.color.hint_color));

            return row;
        }
    }

}
