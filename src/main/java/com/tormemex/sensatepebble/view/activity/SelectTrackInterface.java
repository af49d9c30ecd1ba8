/*
 * Callbacks a track list uses to reach its host: context, selection and purchase.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.Activity;

import com.tormemex.sensatepebble.model.Track;

public interface SelectTrackInterface {
	Activity getContext();

	void selectedTrack(Track track);

	void purchaseTrack(Track track);

}
