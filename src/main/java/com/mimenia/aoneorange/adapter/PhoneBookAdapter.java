/*
 * Feeds a RecyclerView with one row per phone-book contact, showing the name, the number and an
 * avatar. Each bind sets the texts, chooses an avatar in setPhoto and attaches click listeners to
 * the avatar, name and number views. Each listener passes the bound position to the hosting
 * context. That context must implement PhoneClickEvents, because every click casts it to that
 * interface. setPhoto looks up caller details by number and shows a contact photo, else the name's
 * initials on a round background, else a tinted default icon.
 */
package com.mimenia.aoneorange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import com.mimenia.aoneorange.ui.contacts.PhoneBookActivity;
import com.mimenia.aoneorange.utils.contacts.ContactsWrapper;
import com.mimenia.aoneorange.wizards.CanvasTextDrawable;

import java.util.ArrayList;

public class PhoneBookAdapter extends RecyclerView.Adapter<PhoneBookAdapter.ViewHolder> {
    Context context;
    ArrayList<PhoneBookActivity.AContact> mContactsList;
    /**
     * Static, so each new adapter replaces the builder, and its font, for all instances.
     */
    static CanvasTextDrawable.Builder sTextCanvasBuilder;
    public PhoneBookAdapter(Context _context, ArrayList<PhoneBookActivity.AContact> contactslist) {
        context = _context;
        mContactsList = contactslist;
        sTextCanvasBuilder = CanvasTextDrawable.builder();
        sTextCanvasBuilder.useFont(Typeface.create("sans-serif-light", Typeface.BOLD));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView contact;
        ImageView avatar;
        TextView sTVNumber;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            contact = (TextView) itemView.findViewById(R.id.tvname);
            sTVNumber = (TextView) itemView.findViewById(R.id.TVNumber);
        }
    }

    /**
     * Implemented by the constructor's context; view is whichever of the three row views was
     * tapped, and position is the row as last bound.
     */
    public interface PhoneClickEvents{
        void handleClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alluser_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The listeners below capture this position, and they are replaced whenever the holder is
        // bound again.
        PhoneBookActivity.AContact acontact = mContactsList.get(position);
        holder.contact.setText(acontact.mName);
        holder.sTVNumber.setText(acontact.mNumber);
        setPhoto(acontact.mNumber, holder.avatar);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneClickEvents)context).handleClick(view, position);
            }
        });
        holder.contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneClickEvents) context).handleClick(view, position);
            }
        });
        holder.sTVNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneClickEvents) context).handleClick(view, position);
            }
        });
    }

    @Override
    public long getItemId(int i) {
        // Returns the position as the id, so ids follow positions rather than contacts.
        return i;
    }

    @Override
    public int getItemCount() {
        return mContactsList.size();
    }

    private void  setPhoto(String number, final ImageView imgview){
        final ContactsWrapper contactswrapper = ContactsWrapper.getInstance();
        // The lookup runs on every bind, on the thread doing the binding.
        final CallerInfo callerinfo=contactswrapper.findCallerInfo(context, number);
        if (callerinfo.photoUri != null) {
            (new Handler()).post(new Runnable() {
                                     @Override
                                     public void run() {
                                         Bitmap img = contactswrapper.getContactPhoto(context, callerinfo.contactContentUri, false, R.drawable.ic_account_circle_white_24dp);
                                         RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), img);
                                         dr.setCircular(true);
                                         if (dr != null) {
                                             // Clears the tint that the other two branches set,
                                             // which would otherwise stay on a recycled view and
                                             // colour the photo.
                                             imgview.setColorFilter(null);
                                             imgview.setImageDrawable(dr);
                                         }

                                     }

                                 }
            );
        }else if(callerinfo.name!=null && callerinfo.name.trim().length()>0){
            // Trimming first stops leading spaces from producing an empty first token; splitting
            // on whitespace runs means "john  smith doe" gives JS and "alice" gives A.
            String[] name = callerinfo.name.trim().split("\\s+");
            String displaytext="";
            displaytext=displaytext+name[0].charAt(0);
            if(name.length>1)
                displaytext=displaytext+name[1].charAt(0);
            // The tint comes from the primary colour, and the round text drawable uses the shared
            // builder's font on the icon background colour.
            imgview.setColorFilter(context.getResources().getColor(R.color.primaryColor));
            imgview.setImageDrawable(sTextCanvasBuilder.buildRound(displaytext.toUpperCase(), ContextCompat.getColor(context, R.color.iconBackground)));
        }else{
            // Fallback for a number that has neither a photo nor a non-blank name.
            imgview.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_account_circle_black_24dp));
            imgview.setColorFilter(ContextCompat.getColor(context, R.color.splash_back));
        }
    }
}
