/*
 * Binds each call in the given list to a row of the call log dialog. Missed calls are colored red
 * and the others green, and each answered call shows its duration split into hours, minutes and
 * seconds. onCreateViewHolder inflates a row and LogViewHolder caches its three text views, then
 * onBindViewHolder reads the call at that position and fills them in. The list is kept by
 * reference, so the item count follows whatever the caller's list holds when the RecyclerView
 * asks.
 */
package alreno.com.calleridapp;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that lists all logged calls in the call log dialog.
 */
public class DialogLogAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy; getItemCount reads its size on each call.
     */
    private ArrayList<CallClass> data;
    /**
     * Used only to look up localized strings: the "at" prefix, the unit words and the missed-call
     * text.
     */
    private Context context;

    DialogLogAdapter(Context context, ArrayList<CallClass> data) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_item_log, parent, false);
        return new LogViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // A null entry skips all binding, so a recycled row keeps whatever text and colors it
        // showed before.
        CallClass cc = data.get(position);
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
            // Parts are appended with no separator, so any spacing between hours, minutes and
            // seconds has to come from the unit strings.
            String durationText = "";

            // Missed calls and answered calls of zero seconds both show the missed-call text
            // instead of a duration.
            if (!cc.isMissed() && durationTime != 0) {

                // Example: 3725 seconds gives 1 hour, 125 seconds left, 2 minutes and 5 seconds.
                // Zero parts are skipped, so 3600 shows only the hours part.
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
     * Looks up the three text views once per inflated row, so binding a recycled row does no new
     * view searches.
     */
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
    }

}
