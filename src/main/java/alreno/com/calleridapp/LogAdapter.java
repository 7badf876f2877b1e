/*
 * Shows at most the first three calls of a list as clickable rows, with the same red and green
 * coloring and duration text as the dialog list. It keeps a reference to the full list and a
 * separate copy of up to three items; binding and the item count use only the copy.
 * notifyAdapterDataSetChanged rebuilds the copy from the full list as it is at that moment.
 * Clicking a row hands its call to the listener given at construction.
 */
package alreno.com.calleridapp;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that shows the three most recent calls and passes clicks
 * to the given {@link LogAdapter.OnItemClickListener}.
 */
public class LogAdapter extends RecyclerView.Adapter {

    /**
     * The shortened copy; getItemCount and binding read this list, so at most three rows ever
     * appear.
     */
    private ArrayList<CallClass> data;
    /**
     * The caller's full list, read again whenever the copy is rebuilt.
     */
    private ArrayList<CallClass> allData;
    private Context context;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(CallClass item);
    }

    LogAdapter(Context context, ArrayList<CallClass> data, OnItemClickListener listener) {

        // The loop stops at three and at the list size: a list of five gives three items, a list
        // of two gives two, and an empty list gives none.
        ArrayList<CallClass> tempData = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (data.size() > i) {
                Log.e("DEBUG", data.size() + " - " + i + " - " + data.get(i));
                tempData.add(data.get(i));
            }
        }
        this.data = tempData;
        this.allData = data;
        Log.e("this.data", this.data.toString());
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_log, parent, false);
        return new LogViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ((LogViewHolder) holder).bind(data.get(position), listener);

        CallClass cc = data.get(position);
        // A null entry skips the text and colors, but the click listener bound above still reports
        // null for that row.
        if (cc != null) {

            // setting text color depending on missed/answered call

            if (cc.isMissed()) {
                ((LogViewHolder) holder).incomingNumber.setTextColor(Color.parseColor("#de3838"));
                ((LogViewHolder) holder).calledTime.setTextColor(Color.parseColor("#de3838"));
                ((LogViewHolder) holder).durationTime.setTextColor(Color.parseColor("#de3838"));

            } else {
                ((LogViewHolder) holder).incomingNumber.setTextColor(Color.parseColor("#00A513"));
                ((LogViewHolder) holder).calledTime.setTextColor(Color.parseColor("#00A513"));
                ((LogViewHolder) holder).durationTime.setTextColor(Color.parseColor("#00A513"));
            }

            String incomingNumber = cc.getIncomingNumber();
            String calledTime = cc.getCalledTime();
            int durationTime = cc.getDurationTime();

            ((LogViewHolder) holder).incomingNumber.setText(incomingNumber);
            ((LogViewHolder) holder).calledTime.setText(String.format("%s %s", context.getResources().getString(R.string.at), calledTime));
            String durationText = "";

            // Missed calls and zero-length answered calls both show the missed-call text.
            if (!cc.isMissed() && durationTime != 0) {

                // Example: 65 seconds gives 0 hours, 1 minute and 5 seconds, so only the minutes
                // and seconds parts are appended.
                int hours = durationTime / 3600;
                int secondsLeft = durationTime - hours * 3600;
                int minutes = secondsLeft / 60;
                int seconds = secondsLeft - minutes * 60;

                if (hours > 0)
                    durationText = hours + " " + context.getResources().getString(R.string.hours);

                if (minutes > 0)
                    durationText += minutes + " " + context.getResources().getString(R.string.mins);

                if (seconds > 0)
                    durationText += seconds + " " + context.getResources().getString(R.string.secs);

                ((LogViewHolder) holder).durationTime.setText(durationText);

            } else
                ((LogViewHolder) holder).durationTime.setText(context.getResources().getString(R.string.missed_call));

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Signals the change, then replaces the copy with up to the first three entries of the full
     * list, so calls added to that list since construction can appear.
     */
    void notifyAdapterDataSetChanged() {

        notifyDataSetChanged();

        ArrayList<CallClass> tempData = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (allData.size() > i) {
                Log.e("DEBUG", allData.size() + " - " + i + " - " + allData.get(i));
                tempData.add(allData.get(i));
            }
        }
        this.data = tempData;

    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {

        private TextView incomingNumber;
        private TextView calledTime;
        private TextView durationTime;

        LogViewHolder(View itemView) {
            super(itemView);

            incomingNumber = itemView.findViewById(R.id.incomingNumber);
            calledTime = itemView.findViewById(R.id.calledTime);
            durationTime = itemView.findViewById(R.id.durationTime);

        }

        /**
         * A new listener is set on every bind, replacing the one from the row's previous use, so a
         * click reports the call currently shown in the row.
         */
        void bind(final CallClass item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

}
