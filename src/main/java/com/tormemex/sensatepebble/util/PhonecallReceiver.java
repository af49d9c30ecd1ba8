/*
 * Turns phone broadcasts into six call events for subclasses. A new-outgoing-call broadcast only
 * stores the dialled number. A phone-state broadcast is mapped to a TelephonyManager call state
 * and passed to onCallStateChanged, which compares it with the last state in the static fields and
 * picks the event. Subclasses implement the abstract handlers.
 */
package com.tormemex.sensatepebble.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the system's phone-state and new-outgoing-call broadcasts into call events. The state is
 * static because the system makes a new receiver for each broadcast.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

	/**
	 * Starts idle, so an idle broadcast before any call raises no event.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// Kept for the off-hook event that follows; this broadcast itself never changes the
			// call state.
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}

		String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Any state extra other than off-hook or ringing, a missing one included, counts as idle.
		int state = TelephonyManager.CALL_STATE_IDLE;
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateExtra)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		}
		// Only the ringing case uses this number; off-hook and idle report savedNumber instead.
		onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
	}

	protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

	protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

	protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

	protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onMissedCall(Context ctx, String number, Date start);

	/**
	 * Ringing is an incoming call; off-hook after ringing answers it, otherwise an outgoing call
	 * starts; idle after ringing is a missed call, otherwise the call that was going ends.
	 */
	private void onCallStateChanged(Context context, int state, String number) {
		// A repeated broadcast of the same state, such as a second ringing one, raises no second
		// event.
		if (lastState == state) {
			return;
		}
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				callStartTime = new Date();
				// Overwrites any number saved from an outgoing-call broadcast.
				savedNumber = number;
				onIncomingCallReceived(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				callStartTime = new Date();
				// Ringing then off-hook is an answered call; idle then off-hook is an outgoing
				// call, reported with the number from the new-outgoing-call broadcast.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					isIncoming = true;
					onIncomingCallAnswered(context, savedNumber, callStartTime);
				} else {
					isIncoming = false;
					onOutgoingCallStarted(context, savedNumber, callStartTime);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Ringing straight to idle is a missed call, with the time the ringing began.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					onMissedCall(context, savedNumber, callStartTime);
				} else if (isIncoming) {
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				} else {
					onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				break;
		}
		// The handlers run before this update, so they still see the previous state.
		lastState = state;
	}
}
