/*
 * Shows the call-log list: each row has a caller avatar, name, start time and call-type icon. All
 * taps and long presses are passed to a ClickEvents host; taps go through the adapter's context
 * and long presses through the tapped view's context, so both must implement that interface or the
 * casts fail. The call-type icons and the initials builder are static, so every new adapter
 * rebuilds them and all instances share the newest ones. setPhoto picks each avatar from the
 * contact data in this order: contact photo, then initials from the name, then a default icon.
 */
package com.mimenia.aoneorange.ui.calllog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.aoneorange.R;
import com.mimenia.aoneorange.models.CallerInfo;
import com.mimenia.aoneorange.utils.contacts.ContactsWrapper;
import com.mimenia.aoneorange.wizards.CanvasTextDrawable;

import java.util.ArrayList;

public class RVHistoryAdapter extends RecyclerView.Adapter<RVHistoryAdapter.ViewHolder> {

    /**
     * The holder listens for long presses on the row and on each child view, so a long press
     * anywhere reports the holder's current adapter position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        public ImageView mIVCallerPhoto, mIVCallType,mIVCallInfo;
        public TextView mTVCallerName,mTVCallTime;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnLongClickListener(this);
            mIVCallerPhoto = (ImageView)itemView.findViewById(R.id.IVCallerPhoto);
            mTVCallerName = (TextView)itemView.findViewById(R.id.TVCallerName);
            mTVCallTime = (TextView)itemView.findViewById(R.id.TVCallTime);
            mIVCallType = (ImageView)itemView.findViewById(R.id.IVCallType);
            mIVCallInfo = (ImageView)itemView.findViewById(R.id.IVCallInfo);
            mIVCallerPhoto.setOnLongClickListener(this);
            mTVCallerName.setOnLongClickListener(this);
            mTVCallTime.setOnLongClickListener(this);
            mIVCallType.setOnLongClickListener(this);
            mIVCallInfo.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            ((ClickEvents) v.getContext()).handleLongClick(getAdapterPosition());
            // Returning true uses up the long press, so no click follows it.
            return true;
        }
    }

    private ArrayList<CalllogModel> mDataSetCalls;
    /**
     * Indexed by CalllogModel.mcalltype, in the order the four drawables are loaded below; a type
     * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static Drawable[] calltypeimg;
    private Context context;
    static com.mimenia.aoneorange.wizards.CanvasTextDrawable.Builder sTextCanvasBuilder;
    @SuppressLint("NewApi")
    RVHistoryAdapter(Context ctx, ArrayList<CalllogModel> data){
        context = ctx;
        mDataSetCalls = data;
        // Replacing the static array and builder here affects every existing adapter as well.
        calltypeimg = new Drawable[4];
        calltypeimg[0] = ContextCompat.getDrawable(context, R.drawable.ic_call_history_incoming_call);
        calltypeimg[1] = ContextCompat.getDrawable(context, R.drawable.ic_call_history_outgoing_call);
        calltypeimg[2] = ContextCompat.getDrawable(context, R.drawable.ic_call_history_missed_call);
        calltypeimg[3] = ContextCompat.getDrawable(context, R.drawable.ic_call_history_in_and_outgoing_calls);
        sTextCanvasBuilder = com.mimenia.aoneorange.wizards.CanvasTextDrawable.builder();
        sTextCanvasBuilder.useFont(Typeface.create("sans-serif-light", Typeface.BOLD));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_log_row, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final CalllogModel item = mDataSetCalls.get(position);
        holder.mTVCallerName.setText(item.getName());
        holder.mTVCallTime.setText(item.getStartDate());
        // The caller lookup runs again each time a row is bound.
        setPhoto(item.getNumber(),holder.mIVCallerPhoto);
        // Tap listeners capture the position from bind time, while long presses use
        // getAdapterPosition when they happen.
        holder.mTVCallerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickEvents) context).handleClick(view, position);
            }
        });
        holder.mTVCallTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickEvents) context).handleClick(view, position);
            }
        });
        holder.mIVCallerPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickEvents) context).handleClick(view, position);
            }
        });
        holder.mIVCallInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickEvents) context).handleClick(view, position);
            }
        });
        holder.mIVCallType.setImageDrawable(calltypeimg[item.mcalltype]);
    }
    private void setPhoto(String number,final ImageView imgview){
        final ContactsWrapper contactswrapper = ContactsWrapper.getInstance();
        // The lookup result must not be null, because its fields are read directly.
        final CallerInfo callerinfo   = contactswrapper.findCallerInfo(context,number);

        if(callerinfo.photoUri != null) {
            // Handler() uses the calling thread's looper, so the photo loads later on that same
            // thread, after binding has returned.
            new Handler().post(new Runnable() {
                public void run() {
                    Bitmap img = contactswrapper.getContactPhoto(context,callerinfo.contactContentUri,false,R.drawable.ic_account_circle_white_24dp);
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), img);
                    dr.setCircular(true);
                    if (dr != null) {
                        // Removes any tint left by an initials or default avatar on a recycled
                        // view.
                        imgview.setColorFilter(null);
                        imgview.setImageDrawable(dr);
                    }
                }
            });
        }else if (callerinfo.name != null && callerinfo.name.trim().length() > 0){
            // Uses the first letter of the first two words, in upper case: "alpha beta gamma"
            // becomes "AB", and a single word "alpha" becomes "A".
            String[] name = callerinfo.name.trim().split("\\s+");
            String displaytext=""+name[0].charAt(0);
            if(name.length > 1)
                displaytext +=name[1].charAt(0);
            imgview.setColorFilter(context.getResources().getColor(R.color.primaryColor));
            imgview.setImageDrawable(sTextCanvasBuilder.buildRound(displaytext.toUpperCase(), ContextCompat.getColor(context, R.color.iconBackground)));
        }else{
            // Used when there is no photo and the name is null or blank.
            imgview.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_account_circle_black_24dp));
            imgview.setColorFilter(ContextCompat.getColor(context,R.color.iconBackground));
        }
    }

    @Override
    public int getItemCount() {
        // Unlike the history adapter, every entry is always shown.
        return mDataSetCalls.size();
    }

    /**
     * Must be implemented by both the adapter's context and the context of the row views.
     */
    interface ClickEvents{
        void handleLongClick(int pos);
        void handleClick(View v,int pos);
    }

}
