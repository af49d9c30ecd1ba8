/*
 * Recognises the over-the-air download service by its UUID, so GATT code can pick it from a
 * device's discovered services.
 */
package com.tormemex.sensatepebble.util;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * TI's over-the-air download (OAD) service.
 */
public class TIOADProfile {

	public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

	public static boolean isOadService(BluetoothGattService service) {
		return OAD_SERVICE.equals(service.getUuid());
	}
}
