/*
 * Binds a list of Track objects to RecyclerView rows. Each row shows the track's name, its
 * duration, and either its price or a "Downloaded" label. The row's image is chosen by track name,
 * and its text color by category. The caller supplies the list, a SelectedTrackInterface and a
 * Context at construction. The adapter stores the list reference itself, so changes to that list
 * appear only after the caller notifies the adapter. A tap on a row resolves the row's current
 * adapter position at click time and passes that Track to the interface.
 */
package com.tormemex.sensatepebble.view.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.util.TimeUtils;

import java.util.ArrayList;

public class TrackRecyclerViewAdapter extends RecyclerView.Adapter<TrackRecyclerViewAdapter.TrackViewHolder> {

    /**
     * Caches the four child views of one track_item row so each bind reuses them instead of
     * repeating findViewById; an id missing from that layout leaves its field null.
     */
    static public class TrackViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public TextView durationView;
        public TextView costView;

        public TrackViewHolder(LinearLayout v) {
            super(v);
            imageView = v.findViewById(R.id.track_image);
            nameView = v.findViewById(R.id.track_name);
            durationView = v.findViewById(R.id.track_duration);
            costView = v.findViewById(R.id.track_price);
        }
    }

    /**
     * Backing list indexed by adapter position; getItemCount, onBindViewHolder, getItem and the
     * click handler all read it directly.
     */
    private ArrayList<Track> mData;
    private final SelectedTrackInterface trackInterface;
    private Context mContext;

    TrackRecyclerViewAdapter(ArrayList<Track> data, SelectedTrackInterface tInterface, Context context) {
        mData = data;
        trackInterface = tInterface;
        mContext = context;
    }

    @Override
    @NonNull
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
        // Holder is final so the anonymous listener below can capture it and ask for its position
        // when the click happens.
        final TrackViewHolder vh = new TrackViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at click time rather than captured at creation, because a
                // recycled view is rebound to different rows. NO_POSITION comes back while the row
                // is being removed or layout is pending, and the size check covers a list that
                // shrank before the next layout.
                int position = vh.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < mData.size())
                    trackInterface.selectedTrack(mData.get(position));
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder viewHolder, int i) {
        // Index i comes from RecyclerView and stays within 0..size-1, because getItemCount reports
        // mData.size().
        Track thisTrack = mData.get(i);
        viewHolder.nameView.setText(thisTrack.getName());
        viewHolder.durationView.setText(TimeUtils.durationMins(thisTrack.getLength()));
        // Downloaded tracks show the literal label in place of the price string.
        viewHolder.costView.setText(thisTrack.isDownloaded() ? "Downloaded" : thisTrack.getPrice());

        // Image lookup uses the exact, case-sensitive display name; a name outside these cases
        // leaves image at 0 when it reaches setImageResource.
        int image = 0;
        switch (thisTrack.getName()) {
            case "Avian":
                image = R.drawable.avian;
                break;
            case "Forest":
                image = R.drawable.forest;
                break;
            case "Big Sleep":
                image = R.drawable.big_sleep;
                break;
            case "Note Echo":
                image = R.drawable.note_echo;
                break;
            case "Little Sleep":
                image = R.drawable.little_sleep;
                break;
            case "Temple":
                image = R.drawable.temple;
                break;
            case "H20hm":
                image = R.drawable.h20hm;
                break;
            case "Sunrise":
                image = R.drawable.sunrise;
                break;
            case "Sound of Silence":
                image = R.drawable.sound_of_silence;
                break;
            case "Somnolence":
                image = R.drawable.somnolence;
                break;
            case "Southpaw Ballet":
                image = R.drawable.southpaw_ballet;
                break;
            case "Nebula":
                image = R.drawable.nebular;
                break;
            case "Be Sensate":
                image = R.drawable.be_sensate;
                break;
        }

        viewHolder.imageView.setImageResource(image);

        // Category picks one color shared by the name and duration text; any other category leaves
        // color at 0, which as an ARGB int has zero alpha.
        int color = 0;
        switch (thisTrack.getCategory()) {
            case "Nature":
                color = mContext.getResources().getColor(R.color.colorAvocado);
                break;
            case "Space & Time":
                color = mContext.getResources().getColor(R.color.colorSkyBlue);
                break;
            case "Sacred Spaces":
                color = mContext.getResources().getColor(R.color.colorTangerine);
                break;
            case "Breathe":
                color = mContext.getResources().getColor(R.color.colorRobinsEgg);
                break;
        }

        viewHolder.nameView.setTextColor(color);
        viewHolder.durationView.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Package-private positional lookup; i outside the list throws IndexOutOfBoundsException, as
     * ArrayList.get does.
     */
    Track getItem(int i) {
        return mData.get(i);
    }

}
