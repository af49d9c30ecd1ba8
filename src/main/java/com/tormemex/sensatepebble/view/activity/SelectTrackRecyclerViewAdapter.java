/*
 * Binds tracks to rows, with owned tracks first and unowned ones after, section headers, and a
 * single preview marker. Row taps go to the SelectTrackInterface host: owned tracks are selected
 * and unowned ones purchased. The play button on an unowned row starts or stops a preview through
 * PebbleSessionController, and currentlyPlaying records which row is previewing. stateChanged
 * clears that marker when the session pauses, and replaceTrackList carries it to the track's new
 * row after a re-sort.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.service.PebbleSessionController;
import com.tormemex.sensatepebble.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectTrackRecyclerViewAdapter extends RecyclerView.Adapter<SelectTrackRecyclerViewAdapter.TrackViewHolder>{
	private final Activity context;
	private ArrayList<Track> tracks;
	private PebbleSessionController pebbleSessionController;
	/**
	 * Adapter position of the row whose preview is playing, or -1 when none is.
	 */
	private int currentlyPlaying = -1;
	private final SelectTrackInterface selectTrackInterface;

	/**
	 * Splits tracks into owned and unowned and concatenates the two groups, keeping input order
	 * inside each; for example [A unowned, B owned, C owned] becomes [B, C, A]. The list passed in
	 * is not stored itself.
	 */
	SelectTrackRecyclerViewAdapter(ArrayList<Track> tracks, SelectTrackInterface selectTrackInterface) {
		context = selectTrackInterface.getContext();
		this.selectTrackInterface = selectTrackInterface;
		List<Track> ownedTracks = new ArrayList<>();
		List<Track> unownedTracks = new ArrayList<>();
		for (Track track : tracks) {
			if (track.isOwned()) {
				ownedTracks.add(track);
			} else {
				unownedTracks.add(track);
			}
		}
		this.tracks = new ArrayList<>();
		this.tracks.addAll(ownedTracks);
		this.tracks.addAll(unownedTracks);
		pebbleSessionController = PebbleSessionController.get(context);
    }


	public void bought(Track track) {
		/** Don't do anything here, the callback for track bought is managed in SelectTrackActivity **/
	}

    static class TrackViewHolder extends RecyclerView.ViewHolder {
    	private ImageView playPauseButton;
		private TextView title;
		private TextView trackName;
		private TextView trackLength;
		private TextView trackPrice;

		TrackViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            playPauseButton = linearLayout.findViewById(R.id.playPauseButton);
            title = linearLayout.findViewById(R.id.title);
            trackName = linearLayout.findViewById(R.id.trackName);
			trackLength = linearLayout.findViewById(R.id.trackLength);
			trackPrice = linearLayout.findViewById(R.id.trackPrice);
        }

        /**
         * Owned tracks hide the price with INVISIBLE, which keeps its space in the row; unowned
         * tracks show the fixed label "Free".
         */
        public void setTrack(Track track) {
			trackName.setText(track.getName());
			if (track.isOwned()) {
				trackPrice.setVisibility(View.INVISIBLE);
			} else {
				trackPrice.setText("Free");
				trackPrice.setVisibility(View.VISIBLE);
			}
			trackLength.setText(TimeUtils.durationMMSS(track.getLength()));
		}

		/**
		 * Null hides the header with GONE, so the row takes no header space.
		 */
		public void setTitle(@Nullable String newTitle) {
			if (newTitle == null) {
				title.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setText(newTitle);
			}
		}

		/**
		 * This method and setSelected set the same image view, so whichever runs last wins;
		 * onBindViewHolder calls only one of them per row.
		 */
		void setCurrentlyPlaying(boolean isPlaying) {
        	int resource = isPlaying ? R.drawable.stop : R.drawable.playgrey;
			playPauseButton.setImageResource(resource);
		}

		void setSelected(boolean isSelected) {
			int resource = isSelected ? R.drawable.playing : android.R.color.transparent;
        	playPauseButton.setImageResource(resource);
		}

    }

    void releaseMediaSession() {
		pebbleSessionController.releaseMediaPlayer();
	}

    void stateChanged() {
    	if (pebbleSessionController.isSessionPaused()) {
    		// Only a paused session clears the marker, and the row that was previewing is redrawn
    		// with its idle icon.
    		int old = currentlyPlaying;
    		currentlyPlaying = -1;
    		notifyItemChanged(old);
		}
	}

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_viewholder, parent, false);
		final TrackViewHolder trackViewHolder = new TrackViewHolder(linearLayout);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time because the holder can be rebound to another
				// row; NO_POSITION and out-of-range values are ignored.
				final int position = trackViewHolder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && position < tracks.size()) {
					final Track track = tracks.get(position);
					if (track.isOwned()) {
						selectTrackInterface.selectedTrack(track);
					} else {
						selectTrackInterface.purchaseTrack(track);
					}
				}
			}
		});

		ImageView playPauseButton = linearLayout.findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = trackViewHolder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				final Track track = tracks.get(position);
				// On an owned row the play button selects the track, the same as a row tap.
				if (track.isOwned()) {
					selectTrackInterface.selectedTrack(track);
				} else {
					// Works as a toggle: a running preview is always stopped first, and a new one
					// starts only if a different row was tapped. For example, with a preview on
					// row 3, tapping row 3 stops it and leaves -1, while tapping row 5 stops row 3
					// and starts row 5.
					int old = currentlyPlaying;
					if (currentlyPlaying > -1) {
						currentlyPlaying = -1;
						pebbleSessionController.stopSessionPlayback();
						notifyItemChanged(old);
					}
					if (old != position) {
						// The current player is paused and released, and playOnPrepared is set,
						// before initAudioSession sets up this track.
						pebbleSessionController.pauseSessionPlayback();
						pebbleSessionController.releaseMediaPlayer();
						pebbleSessionController.playOnPrepared = true;
						pebbleSessionController.initAudioSession(context, track, true);
						currentlyPlaying = position;
						notifyItemChanged(position);
					}
				}


			}
		});
		return trackViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        Track track = tracks.get(position);
        holder.setTrack(track);

		// Row 0 always gets the "my tracks" header, even when it holds an unowned track, and the
		// first unowned row after an owned one gets "buy more tracks". For example, [A owned, B
		// owned, C, D] puts "my tracks" on row 0 and "buy more tracks" on row 2, with no header on
		// rows 1 and 3.
		if (position == 0) {
			holder.setTitle(context.getString(R.string.my_tracks));
		} else if (!track.isOwned()) {
		    Track preceding = tracks.get(position - 1);
		    if (preceding.isOwned() && position != getItemCount() + 1) {
				holder.setTitle(context.getString(R.string.buy_more_tracks));
			} else {
				holder.setTitle(null);
			}
		} else {
		    holder.setTitle(null);
		}

		// The selected track's icon takes precedence over the preview icon; getSelectedTrack must
		// return a non-null track with an id here.
		Track selectedTrack = TrackList.getSelectedTrack(context);
		if (selectedTrack.getId().equals(track.getId())) {
			holder.setSelected(true);
		} else {
			holder.setCurrentlyPlaying(position == currentlyPlaying);
		}
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Regroups the new list into owned then unowned, the same way the constructor does.
     */
    public void replaceTrackList(ArrayList<Track> trackList) {
        List<Track> ownedTracks = new ArrayList<>();
        List<Track> unownedTracks = new ArrayList<>();
        for (Track track : trackList) {
            if (track.isOwned()) {
                ownedTracks.add(track);
            } else {
                unownedTracks.add(track);
            }
        }
        // currentlyPlaying follows the previewed track to its row in the new order.
        Track playing = currentlyPlaying > -1 ? tracks.get(currentlyPlaying) : null;
        tracks = new ArrayList<>();
        tracks.addAll(ownedTracks);
        tracks.addAll(unownedTracks);
        // indexOf gives -1 when nothing was previewing or the track is no longer in the list,
        // which clears the marker; for example, a preview on row 4 whose track now sorts to row 1
        // becomes 1.
        currentlyPlaying = tracks.indexOf(playing);
        notifyDataSetChanged();
    }
}
