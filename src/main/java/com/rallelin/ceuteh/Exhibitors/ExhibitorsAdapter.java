/*
 * Binds each ExhibitorsData to a row with its name and description, plus its first image when it
 * has any. The shared ImageLoader loads that image from a path relative to the API host. The list
 * is held by reference and swapped whole through setData, which redraws every row.
 */
package com.rallelin.ceuteh.Exhibitors;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.model.ExhibitorsData;

import java.util.ArrayList;

import org.json.JSONArray;

/** The exhibitors list: name, description and the first image of each. */
public class ExhibitorsAdapter extends RecyclerView.Adapter<ExhibitorsAdapter.ViewHolder> {

    /**
     * Not final because setData replaces the whole list; the adapter reads it directly.
     */
    private ArrayList<ExhibitorsData> exhibitors;
    private final Context context;

    public ExhibitorsAdapter(ArrayList<ExhibitorsData> exhibitors, Context context, ExhibitorsFragment fragment) {
        this.exhibitors = exhibitors;
        this.context = context;
    }

    public void setData(ArrayList<ExhibitorsData> exhibitors) {
        this.exhibitors = exhibitors;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.exhibitor_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ExhibitorsData exhibitor = exhibitors.get(position);
        holder.name.setText(exhibitor.getName());
        holder.description.setText(exhibitor.getDescription());
        // Starts empty, so an images string that fails to parse hides the image instead of
        // stopping the bind.
        JSONArray images = new JSONArray();
        try {
            images = new JSONArray(exhibitor.getImages());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Visibility is set on every bind because a recycled holder may still carry the previous
        // row's state.
        holder.image.setVisibility(images.length() > 0 ? View.VISIBLE : View.GONE);
        if (images.length() > 0) {
            // images holds relative paths; for example, "uploads/a.png" is loaded from the API
            // host with that path appended after the slash.
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + images.optString(0), holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return exhibitors.size();
    }

    /**
     * Keeps the three row views so that binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, description;
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.exhibitor_name);
            description = (TextView) view.findViewById(R.id.exhibitor_description);
            image = (ImageView) view.findViewById(R.id.exhibitor_image);
        }
    }
}
