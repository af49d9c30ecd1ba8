/*
 * Feeds CallReceiver raw phone-state broadcasts and checks the call events it re-broadcasts
 * through LocalBroadcastManager. A local receiver registered with CallReceiver.intentFilter
 * collects the State extra of each event in order. Each broadcast goes to a new CallReceiver
 * instance, and the expected transitions still come out, so the last phone state is tracked across
 * instances rather than per object.
 */
package com.tormemex.sensatepebble.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tormemex.sensatepebble.util.CallReceiver.State.IncomingCallAnswered;
import static com.tormemex.sensatepebble.util.CallReceiver.State.IncomingCallEnded;
import static com.tormemex.sensatepebble.util.CallReceiver.State.IncomingCallReceived;
import static com.tormemex.sensatepebble.util.CallReceiver.State.MissedCall;
import static com.tormemex.sensatepebble.util.CallReceiver.State.OutgoingCallEnded;
import static com.tormemex.sensatepebble.util.CallReceiver.State.OutgoingCallStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps a state string in an ACTION_PHONE_STATE_CHANGED intent and hands it straight to
     * onReceive, without going through a system broadcast.
     */
    private void phoneState(String state) {
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void phoneStatesTurnIntoTheCallEvents() {
        final List<CallReceiver.State> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((CallReceiver.State) intent.getSerializableExtra(CallReceiver.STATE_EXTRA));
            }
        }, CallReceiver.intentFilter());

        // The outgoing-call intent comes before OFFHOOK, and the expected list starts with
        // OutgoingCallStarted rather than an incoming event.
        new CallReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The repeated OFFHOOK produces no second event: the expected list holds a single
        // OutgoingCallStarted.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // RINGING, OFFHOOK, IDLE maps to received, answered and ended. RINGING followed by IDLE
        // with no OFFHOOK maps to received and then MissedCall.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Local broadcasts are delivered on the main looper, so nothing reaches the list until the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(OutgoingCallStarted, OutgoingCallEnded,
                IncomingCallReceived, IncomingCallAnswered, IncomingCallEnded,
                IncomingCallReceived, MissedCall), states);
    }
}
