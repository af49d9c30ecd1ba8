package com.tormemex.sensatepebble.util;

import android.bluetooth.BluetoothGattCharacteristic;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.view.activity.MainActivity;
import com.tormemex.sensatepebble.view.activity.UpdateActivity;

import java.util.Arrays;

/**
 * TI's OAD image transfer: identifies the image to the pebble, then writes one 16-byte block for
 * each block request, showing the progress on the UpdateActivity.
 */
public class OadProcess {

	private static final int HEADER_SIZE = 16;
	private static final int BLOCK_SIZE = 16;
	private static final int FLASH_WORD_SIZE = 4;
	// Connection interval 15 ms (in 1.25 ms units), no slave latency, supervision timeout 500 ms
	// (in 10 ms units).
	private static final int OAD_CONN_INTERVAL = 12;
	private static final int OAD_SUPERVISION_TIMEOUT = 50;

	public BluetoothGattCharacteristic mCharIdentify;
	public BluetoothGattCharacteristic mCharBlock;

	private final MainActivity mainActivity;
	private final UpdateActivity updateActivity;
	private byte[] image;
	private int blockCount;
	private int nextBlock;
	private boolean programming = false;

	private OadProcess(MainActivity mainActivity, UpdateActivity updateActivity) {
		this.mainActivity = mainActivity;
		this.updateActivity = updateActivity;
	}

	public static OadProcess newInstance(MainActivity mainActivity, UpdateActivity updateActivity) {
		return new OadProcess(mainActivity, updateActivity);
	}

	/**
	 * Reads the image header (little-endian crc0, crc1, version, length in 4-byte words, user id,
	 * reserved). Returns -1, saying why on the screen, when the image is too short for its header
	 * or for the length that it states; 0 otherwise.
	 */
	public int processFile(byte[] imageData) {
		if (imageData == null || imageData.length < HEADER_SIZE) {
			updateActivity.displayProgressText("Image too short for an OAD header");
			return -1;
		}
		int length = ((imageData[7] & 0xff) << 8) | (imageData[6] & 0xff);
		if (length * FLASH_WORD_SIZE > imageData.length) {
			updateActivity.displayProgressText("Image shorter than the " + length * FLASH_WORD_SIZE + " bytes its header states");
			return -1;
		}
		image = imageData;
		blockCount = length * FLASH_WORD_SIZE / BLOCK_SIZE;
		return 0;
	}

	public void setConnectionParameters() {
		BluetoothGattCharacteristic connReq = updateActivity.getCharConnReq();
		if (connReq == null) {
			return;
		}
		byte[] parameters = {
				(byte) OAD_CONN_INTERVAL, (byte) (OAD_CONN_INTERVAL >> 8),
				(byte) OAD_CONN_INTERVAL, (byte) (OAD_CONN_INTERVAL >> 8),
				0, 0,
				(byte) OAD_SUPERVISION_TIMEOUT, (byte) (OAD_SUPERVISION_TIMEOUT >> 8)};
		mainActivity.writeCharacteristic(connReq, parameters);
	}

	/**
	 * Sends the image identification (header bytes 4 to 15) and starts at block 0. Returns false
	 * when there is no image or the OAD characteristics are missing.
	 */
	public boolean startProgramming() {
		if (image == null || mCharIdentify == null || mCharBlock == null) {
			return false;
		}
		nextBlock = 0;
		programming = true;
		updateActivity.updateProgressBar(0);
		mainActivity.writeCharacteristic(mCharIdentify, Arrays.copyOfRange(image, 4, HEADER_SIZE));
		return true;
	}

	/**
	 * Writes the next block: its index as 2 little-endian bytes, then its 16 bytes of image.
	 */
	public void programBlock() {
		if (!programming) {
			return;
		}
		byte[] block = new byte[2 + BLOCK_SIZE];
		block[0] = (byte) nextBlock;
		block[1] = (byte) (nextBlock >> 8);
		System.arraycopy(image, nextBlock * BLOCK_SIZE, block, 2, BLOCK_SIZE);
		mainActivity.writeCharacteristic(mCharBlock, block);
		nextBlock++;

		int progress = nextBlock * 100 / blockCount;
		updateActivity.updateProgressBar(progress);
		if (nextBlock < blockCount) {
			updateActivity.displayProgressText(progress + "%");
		} else {
			programming = false;
			updateActivity.displayProgressText(updateActivity.getString(R.string.update_done));
		}
	}

	public void stopProgramming() {
		programming = false;
		updateActivity.displayProgressText(updateActivity.getString(R.string.update_cancelled));
	}

	public boolean isProgramming() {
		return programming;
	}
}
