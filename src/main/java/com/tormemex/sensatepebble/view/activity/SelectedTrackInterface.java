/*
 * Callback for a host that is told which track was chosen.
 */
package com.tormemex.sensatepebble.view.activity;

import com.tormemex.sensatepebble.model.Track;

public interface SelectedTrackInterface {
	void selectedTrack(Track track);
}
