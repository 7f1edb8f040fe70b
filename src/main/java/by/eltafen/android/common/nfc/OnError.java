package by.eltafen.android.common.nfc;

/**
 * Called when NFC is not available on the device.
 */
public interface OnError {

	public void onError();
}
