/*
 * Turns each call event reported by PhonecallReceiver into one State value and sends it as a local
 * broadcast with action PHONECALL_STATECHANGED, storing the state under STATE_EXTRA. The phone
 * number and times passed to the callbacks are not forwarded. Listeners register with
 * intentFilter() and read the extra back as a Serializable, since the enum value goes through
 * putExtra's Serializable overload.
 */
package com.tormemex.sensatepebble.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
	public enum State {
		IncomingCallReceived,
		IncomingCallAnswered,
		IncomingCallEnded,
		OutgoingCallStarted,
		OutgoingCallEnded,
		MissedCall
	}

	public static final String PHONECALL_STATECHANGED = "PHONECALL_STATECHANGED";
	public static final String STATE_EXTRA = "STATE_EXTRA";


	@Override
	protected void onIncomingCallReceived(Context ctx, String number, Date start) {
		sendUpdateBroadcast(ctx, State.IncomingCallReceived);
	}

	@Override
	protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
		sendUpdateBroadcast(ctx, State.IncomingCallAnswered);
	}

	@Override
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
		sendUpdateBroadcast(ctx, State.IncomingCallEnded);

	}

	@Override
	protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
		sendUpdateBroadcast(ctx, State.OutgoingCallStarted);
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
		sendUpdateBroadcast(ctx, State.OutgoingCallEnded);
	}

	@Override
	protected void onMissedCall(Context ctx, String number, Date start) {
		sendUpdateBroadcast(ctx, State.MissedCall);
	}

	//Deliver Broadcast to activities and receivers who are listening
	public void sendUpdateBroadcast(Context context, State state) {
		//Setup intent carrying the new call state
		Intent serviceIntent = new Intent(PHONECALL_STATECHANGED);
		// Unlike PebbleSessionController's updates, this broadcast is queued by sendBroadcast, so
		// listeners receive it after this method returns.
		serviceIntent.putExtra(STATE_EXTRA, state);

		//Broadcast to everyone who is listening for changes
		LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
	}



	public static IntentFilter intentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PHONECALL_STATECHANGED);

		return intentFilter;
	}

}
