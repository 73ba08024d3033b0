package com.rallelin.ceuteh.Events;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.MyAgenda.SessionActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.ColorGenerator;
import com.rallelin.ceuteh.db.EventsDbAdapter;
import com.rallelin.ceuteh.model.EventDataItems;

import java.util.ArrayList;

/**
 * Adapter for one day's list, mixing header rows (view type 0) with event rows. The star toggles
 * an event's favourite state in the database and then rebinds the whole list.
 */
public class EventDayAdapter extends RecyclerView.Adapter {

    ArrayList<EventDataItems> items;
    Context context;
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    /**
     * The color bar of an event row: the color of the nearest header above it, or, in a search
     * result that has no headers, the color last used.
     */
    int color = 0;
    int viewMode;

    EventsDbAdapter dbAdapter;

    public EventDayAdapter(ArrayList<EventDataItems> items, Context context, EventDayFragment eventsTabsFragment, int viewMode) {
        this.items = items;
        this.context = context;
        this.viewMode = viewMode;

        // One database adapter per list. It is opened and closed around each star tap.
        dbAdapter = new EventsDbAdapter(context);
    }

    public EventDayAdapter.RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        EventDayAdapter.RecyclerViewHolder viewholder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // view type 0 is a header row, anything else an event row
        if(viewType == 0){

            View v = inflater.inflate(R.layout.item_search_header, parent, false);
            viewholder = new EventDayAdapter.RecyclerViewHolder(v);
        }
        else {

            View v = inflater.inflate(R.layout.item_event, parent, false);
            viewholder = new EventDayAdapter.RecyclerViewHolder(v);
        }
        return viewholder;
    }

    @Override
    public int getItemViewType(int position) {
        // getType() is the view type. createHolder treats 0 as a header and every other value as an
        // event row.
        return items.get(position).getType();
    }

    public void bindHolder(EventDayAdapter.RecyclerViewHolder holder, int position) {


            if (items.get(position).getType() == 0) {

                try {
                    // A header key that parses as a long is formatted through AppConstant.formatTime.
                    // Otherwise underscores become spaces, so "Main_Hall" shows as "Main Hall".
                    long h = Long.parseLong(items.get(position).getEventId());
                    holder.headerText.setText(AppConstant.formatTime(h));
                } catch (Exception e) {
                    if (items.get(position).getEventId().contains("_"))
                        holder.headerText.setText(items.get(position).getEventId().replace("_", " "));
                    else
                        holder.headerText.setText(items.get(position).getEventId());

                }
                // The header's color comes from its position; its event rows look it up the same
                // way.
                color = colorGenerator.getColor(position);
            } else {

                holder.titleText.setText(items.get(position).getEventName());
                holder.hiddenText.setVisibility(View.GONE);

                // The location is the hall name with underscores replaced by spaces, falling back to the
                // venue when the hall name is null or empty.
                if (items.get(position).getHallName() != null && !items.get(position).getHallName().equals("")) {
                    if (items.get(position).getHallName().contains("_"))
                        holder.locationText.setText(items.get(position).getHallName().replace("_", " "));
                    else
                        holder.locationText.setText(items.get(position).getHallName());
                } else {
                    holder.locationText.setText(items.get(position).getEventVenue());
                }

                holder.endTimeText.setText("End Time " + AppConstant.formatTime(items.get(position).getEndTime()));



                // Canceled (agenda status 0) takes priority over timing. After that the current time is
                // compared with the start and the end time: from the start up to the end it is
                // started, from the end on completed.
                if (items.get(position).getAgendaStatus() == 0) {
                    holder.statusText.setText("Canceled");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.red));
                } else if (AppConstant.getCurrentTime() < items.get(position).getStartTime()) {
                    holder.statusText.setText("Not yet Started");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.red));
                } else if (AppConstant.getCurrentTime() >= items.get(position).getStartTime() && AppConstant.getCurrentTime() < items.get(position).getEndTime()) {
                    holder.statusText.setText("Started");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.green_500));
                } else if (AppConstant.getCurrentTime() >= items.get(position).getEndTime()) {
                    holder.statusText.setText("Completed");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.red));
                }

                if (items.get(position).getFavourite() == 0)
                    holder.actionIcon.setImageResource(R.drawable.ico_star_border);
                else
                    holder.actionIcon.setImageResource(R.drawable.ico_star);
                holder.itemContainer.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                // The star is shown only when the reminder status is 0, and the tap handler also acts only in that
                // case.
                if (items.get(position).getReminderStatus() == 0)
                    holder.actionIcon.setVisibility(View.VISIBLE);
                else
                    holder.actionIcon.setVisibility(View.GONE);
                holder.actionIcon.setTag(position);
                for (int h = position; h >= 0; h--) {
                    if (items.get(h).getType() == 0) {
                        color = colorGenerator.getColor(h);
                        break;
                    }
                }
                holder.colorBar.setBackgroundColor(color);


                // The speaker, designation, time texts and description are optional detail rows: an empty string hides a row. Each
                // value must be non-null.
                if (!items.get(position).getSpeakerName().equals("")) {

                    holder.rowLayout1.setVisibility(View.VISIBLE);
                    holder.rowText1.setText(items.get(position).getSpeakerName());
                } else
                    holder.rowLayout1.setVisibility(View.GONE);

                if (!items.get(position).getSpeakerDesignation().equals("")) {

                    holder.rowLayout2.setVisibility(View.VISIBLE);
                    holder.rowText2.setText(items.get(position).getSpeakerDesignation());
                } else
                    holder.rowLayout2.setVisibility(View.GONE);


                if (!items.get(position).getStartTimeText().equals("")) {
                    holder.rowLayout3.setVisibility(View.VISIBLE);
                    holder.rowText3.setText(items.get(position).getStartTimeText());
                } else
                    holder.rowLayout3.setVisibility(View.GONE);


                if (!items.get(position).getEndTimeText().equals("")) {

                    holder.rowLayout4.setVisibility(View.VISIBLE);
                    holder.rowText4.setText(items.get(position).getEndTimeText());
                } else
                    holder.rowLayout4.setVisibility(View.GONE);


                if (!items.get(position).getEventDescription().equals("")) {
                    holder.rowLayout5.setVisibility(View.VISIBLE);
                    holder.rowText5.setText(items.get(position).getEventDescription());
                } else
                    holder.rowLayout5.setVisibility(View.GONE);
            }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener

    {

        LinearLayout rowLayout1, rowLayout2, rowLayout3, rowLayout4, rowLayout5;
        TextView rowText1, rowText2, rowText3, rowText4, rowText5;
        TextView statusText, titleText, locationText, endTimeText, hiddenText;
        TextView headerText;
        LinearLayout itemContainer;
        ImageView actionIcon;
        View colorBar;


        public RecyclerViewHolder(View itemView) {
            super(itemView);

            // A layout that lacks these ids yields null views. In the second block, the first
            // setOnClickListener on a null view throws, and the catch leaves that holder without
            // click handling.
            try {
                headerText = (TextView) itemView.findViewById(R.id.tv_category_name);
            } catch (Exception e) {
            }

            try {
                itemContainer = (LinearLayout) itemView.findViewById(R.id.list_row);
                titleText = (TextView) itemView.findViewById(R.id.item_title);

                hiddenText = (TextView) itemView.findViewById(R.id.item_hidden_text);

                locationText = (TextView) itemView.findViewById(R.id.session_item_room);
                endTimeText = (TextView) itemView.findViewById(R.id.session_item_endTime);
                statusText = (TextView) itemView.findViewById(R.id.session_item_status);
                actionIcon = (ImageView) itemView.findViewById(R.id.session_item_action);
                colorBar = itemView.findViewById(R.id.colorbar);


                rowLayout1 = (LinearLayout) itemView.findViewById(R.id.layout_row1);
                rowLayout2 = (LinearLayout) itemView.findViewById(R.id.layout_row2);
                rowLayout3 = (LinearLayout) itemView.findViewById(R.id.layout_row3);
                rowLayout4 = (LinearLayout) itemView.findViewById(R.id.layout_row4);
                rowLayout5 = (LinearLayout) itemView.findViewById(R.id.layout_row5);

                rowText1 = (TextView) itemView.findViewById(R.id.txt_session_item_row1);
                rowText2 = (TextView) itemView.findViewById(R.id.txt_session_item_row2);
                rowText3 = (TextView) itemView.findViewById(R.id.txt_session_item_row3);
                rowText4 = (TextView) itemView.findViewById(R.id.txt_session_item_row4);
                rowText5 = (TextView) itemView.findViewById(R.id.txt_session_item_row5);

                itemContainer.setOnClickListener(this);
                actionIcon.setOnClickListener(this);
            }
            catch (Exception e){}

        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.session_item_action) {

                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }

                long startTime = items.get(pos).getStartTime();
                long endTime = items.get(pos).getEndTime();

                // fav is the new state, the inverse of the current favourite.
                int fav = 1;
                if (items.get(pos).getFavourite() != 0)
                    fav = 0;

                if (items.get(pos).getReminderStatus() == 0) {

                    // attendFlag is the state before the tap: true when the event was a favourite.
                    boolean attendFlag = false;
                    if (items.get(pos).getFavourite() != 0)
                        attendFlag = true;
                    try {

                        // An open failure is only logged, and the query below still runs.
                        dbAdapter.open();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    // A null result refuses the tap and shows "Cannot attend". Otherwise it lists
                    // ids to compare with the event ids of event rows.
                    ArrayList<String> favs_scheduled = dbAdapter.getClashingEvents(startTime, endTime, items.get(pos).getEventDate(), items.get(pos).getEventId());

                    if (favs_scheduled != null) {

                        // The stored flag is 0 when WillAttendTask is started now and 1 when
                        // there is no network.
                        int flag = 1;
                        if (AppConstant.isNetworkAvailable(context)) {

                            flag = 0;
                            new WillAttendTask(context, attendFlag, items.get(pos).getEventId()).execute();
                        }


                        dbAdapter.setFavourite(items.get(pos).getEventId(), fav, flag);

                        // Updates the in-memory item so the rebind shows the new star.
                        items.get(pos).setFavourite(fav);
                        // For every event row whose id appears in the returned list, the reminder status is
                        // adjusted from the database result. Unfavouriting sets 1 on a nonzero
                        // result, and favouriting sets 0 on a zero result. The cost is items ×
                        // returned ids.
                        for (int i = 0; i < items.size(); i++) {
                            for (int j = 0; j < favs_scheduled.size(); j++) {
                                if (items.get(i).getType() == 1 && items.get(i).getEventId().equals(favs_scheduled.get(j))) {
                                    if (fav == 0) {
                                        int r = dbAdapter.getReminderStatus(favs_scheduled.get(j), false);
                                        if (r != 0) {

                                            items.get(i).setReminderStatus(1);

                                        }
                                    } else {
                                        int r = dbAdapter.getReminderStatus(favs_scheduled.get(j), true);
                                        if (r == 0) {
                                            items.get(i).setReminderStatus(0);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        AppConstant.showMessage(context, "Cannot attend");

                    }
                    // Both the success path and the refusal path close the database and rebind the
                    // full list.
                    dbAdapter.close();
                    notifyDataSetChanged();
                }
                // This runs for every star tap on a MainActivity host, including rows where the reminder status is
                // nonzero.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).eventsFragment.updateAgendaVisibility();

                }
            } else {
                if (view.getId() == R.id.list_row) {
                    AppConstant.e = false;

                    int[] startingLocation = new int[2];
                    view.getLocationOnScreen(startingLocation);
                    // Moves x to the row's horizontal centre while y stays at its top edge. For a
                    // row at x 0 with width 720, x becomes 360.
                    startingLocation[0] += view.getWidth() / 2;
                    // context must be an Activity, otherwise this cast throws.
                    SessionActivity.open(startingLocation, (Activity) context, items.get(getLayoutPosition()).getEventId(), getLayoutPosition(), viewMode, false);
                }
                }

        }
    }

}
