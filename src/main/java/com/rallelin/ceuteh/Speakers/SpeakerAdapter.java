/*
 * Shows speakers in a RecyclerView in which every entry is a speaker's JSON object kept as a
 * string, parsed again on each bind and each click. The list given to the constructor becomes the
 * visible list. setSpeakers rank-sorts the full data into allSpeakers, and filterSpeakers rebuilds
 * the visible list from it. Binding fills name, location, designation and a rounded photo, and
 * tapping a card opens SpeakerProfile with that speaker's JSON. emptyView must be assigned before
 * filterSpeakers runs, because it is used there without a null check.
 */
package com.rallelin.ceuteh.Speakers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerAdapter extends RecyclerView.Adapter {
    Context context;
    int itemLayout;
    DisplayImageOptions imageOptions;
    int margin;
    /**
     * Kept by reference, so the owner and this adapter share one list; getItemCount and getSpeaker
     * read it.
     */
    private ArrayList<String> visibleSpeakers;
    /**
     * Overwritten by every bind and every click, so it only holds the speaker most recently parsed
     * by either.
     */
    private JSONObject currentSpeaker;
    /**
     * The full set that filterSpeakers draws from; it stays empty until setSpeakers is called.
     */
    ArrayList<String> allSpeakers = new ArrayList<>();
    TextView emptyView;
    /**
     * Replaced on every bind, because a view keeps the params object it is given, and sharing one
     * object would let later setMargins calls move cards already laid out.
     */
    FrameLayout.LayoutParams itemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);


    public SpeakerAdapter(ArrayList<String> speakers, Context context, int itemLayout) {

        this.visibleSpeakers = speakers;
        this.context = context;
        this.itemLayout = itemLayout;

        margin = AppConstant.dpToPx(8, context);

        // Photos get rounded corners, the default picture while loading, memory and disk caching,
        // EXIF rotation and RGB_565 decoding, which uses 2 bytes per pixel instead of the 4 of
        // ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppConstant.cornerRadius))
                .showImageOnLoading(R.drawable.profile_default_pictures)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * Sorts the caller's list in place before copying it, so that list is reordered too; the
     * visible list is only refilled by filterSpeakers.
     */
    public void setSpeakers(ArrayList<String> speakers){
        allSpeakers.clear();
        // Collections.sort is stable, so equal ranks, including all unranked speakers, keep their
        // incoming order.
        Collections.sort(speakers, new SortCase());
        allSpeakers.addAll(speakers);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSpeakerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RecyclerViewHolder)holder, position);
    }

    public RecyclerViewHolder createSpeakerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        return new RecyclerViewHolder(view);
    }

    public void bindViewHolder(RecyclerViewHolder holder, int position) {

        itemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With a margin of 8, every card gets 8 on its left, top and right, and only the last
        // position also gets 8 at the bottom, so it clears the list's end.
        if (position == getItemCount() - 1)
            itemLayoutParams.setMargins(margin, margin, margin, margin);
        else
            itemLayoutParams.setMargins(margin, margin, margin, 0);
        holder.card.setLayoutParams(itemLayoutParams);

        currentSpeaker = getSpeaker(position);

        String name, designation, location, imageUrlSuffix;

        // An entry that fails to parse gives null, and the method returns before touching the
        // views, so the holder keeps what it showed before.
        if (currentSpeaker == null) {
            return;
        }

        try {

            // Missing keys become empty strings; an empty image value makes loadImage show the
            // default picture.
            name = currentSpeaker.has("name") ? currentSpeaker.getString("name") : "";
            location = currentSpeaker.has("location") ? currentSpeaker.getString("location") : "";
            designation = currentSpeaker.has("designation") ? currentSpeaker.getString("designation") : "";
            imageUrlSuffix = currentSpeaker.has("image") ? currentSpeaker.getString("image") : "";

            holder.nameView.setText(name);
            holder.locationView.setText(location);
            holder.designationView.setText(designation);
            loadImage(imageUrlSuffix, holder.imageView);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }
    @Override
    public int getItemCount() {
        return visibleSpeakers.size();
    }

    /**
     * Malformed JSON is printed and yields null; a position outside the list throws an uncaught
     * IndexOutOfBoundsException.
     */
    public JSONObject getSpeaker(int position) {
        JSONObject speaker=null;
        try {
            speaker = new JSONObject(visibleSpeakers.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return speaker;
    }

    private void loadImage(String postImage, ImageView imageView) {
        if(!postImage.equals("")) {
            ImageLoader.getInstance()
                    .displayImage("https://api.conference.example:1344/" + postImage, imageView, imageOptions);
        }else {
            ImageLoader.getInstance()
                    .displayImage("drawable://" + R.drawable.profile_default_pictures, imageView, imageOptions);
        }
    }


    // Filters the speakers by name
    public void filterSpeakers(String charText) {
        // Refilled from allSpeakers, so until setSpeakers has run every query leaves the list
        // empty.
        visibleSpeakers.clear();
        if (charText == null || charText.length()==0) {
            visibleSpeakers.addAll(allSpeakers);
        }
        else
        {
            // Query and name are lowercased with the same locale, making a case-insensitive
            // substring test: "ann" matches both "Joanna" and "Ann Lee".
            charText = charText.toLowerCase(Locale.getDefault());
            for (int i=0;i<allSpeakers.size();i++)
            {
                try{
                    JSONObject speaker = new JSONObject(allSpeakers.get(i));
                    // A missing or JSON-null name becomes "", which never contains a non-empty
                    // query, so such speakers never appear in filtered results.
                    String name = speaker.has("name") ? speaker.isNull("name") ? "" : speaker.getString("name") : "";
                    if (name.toLowerCase(Locale.getDefault()).contains(charText))
                    {
                        visibleSpeakers.add(allSpeakers.get(i));
                    }

                } catch (Exception exp) {
                    // Only the entry that failed to parse is skipped; the loop goes on.
                    exp.printStackTrace();
                }

            }
        }

        // This toggles the empty view its fragment gave it.
        if (visibleSpeakers.size()==0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
        // Matches keep the rank order of allSpeakers.
        notifyDataSetChanged();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        private CardView card;
        TextView nameView, locationView, designationView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.smartHeader);
            nameView = (TextView) itemView.findViewById(R.id.name);
            locationView = (TextView) itemView.findViewById(R.id.location);
            designationView = (TextView) itemView.findViewById(R.id.designation);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(context, SpeakerProfile.class);
            // The speaker is parsed again from the visible list because currentSpeaker may hold
            // another row by now; if parsing fails, SpeakerProfile still starts without a
            // "profile" extra.
            currentSpeaker = getSpeaker(getLayoutPosition());
            if (currentSpeaker != null) {
                intent.putExtra("profile", currentSpeaker.toString());
            }
            context.startActivity(intent);
        }
    }

    // Orders speakers by "rank"; speakers without a rank go last
    private class SortCase implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {

            JSONObject speaker1, speaker2;
            // A side that has not been read when parsing throws keeps 0, which sorts it ahead of
            // any positive rank.
            int sortingField1 = 0, sortingField2 = 0;

            try {

                speaker1 = new JSONObject((String) o1);
                speaker2 = new JSONObject((String) o2);
                // For example, rank 3 against a missing rank compares 3 with 9999, so the ranked
                // speaker comes first; a real rank of 9999 ties with the unranked ones.
                sortingField1 = speaker1.has("rank") ? speaker1.getInt("rank") : 9999;
                sortingField2 = speaker2.has("rank") ? speaker2.getInt("rank") : 9999;

            } catch (JSONException jException) {
                jException.printStackTrace();
            }
            return (Integer.valueOf(sortingField1).compareTo(sortingField2));
        }
    }

}
