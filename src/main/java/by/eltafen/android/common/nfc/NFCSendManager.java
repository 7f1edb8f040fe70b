/*
 * Offers one MIME-typed NDEF record holding a string for pushing to another device. The
 * constructor looks up the NFC adapter only above API level 9 and calls OnError if none is found.
 * On API 14 and above it registers a callback that builds the message each time a push is made, so
 * startManager and stopManager do nothing there; below 14, startManager enables a foreground push
 * of a message built once and stopManager disables it.
 */
package by.eltafen.android.common.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.NfcManager;
import android.os.Build;

import java.nio.charset.Charset;

@TargetApi(10)
public class NFCSendManager {

	private String mMessage;

	private OnError mOnError;

	private String mMimeType;

	private int mApiVersion;

	private NfcAdapter mNfcAdapter;

	private Activity mActivity;

	public NFCSendManager(final Activity activity, String message, String mimeType,
			OnError onError) {
		mActivity = activity;
		mOnError = onError;
		mMessage = message;
		mMimeType = mimeType;
		mApiVersion = Build.VERSION.SDK_INT;
		if (mApiVersion > Build.VERSION_CODES.GINGERBREAD) {
			NfcManager manager = (NfcManager) activity
					.getSystemService(Context.NFC_SERVICE);
			mNfcAdapter = manager.getDefaultAdapter();
		}
		if (mNfcAdapter == null) {
			onNFCError();
		} else if (mApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mNfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
				
				@Override
				public NdefMessage createNdefMessage(NfcEvent event) {
					return createMessage();
				}
			}, mActivity);
		}
	}

	protected void onNFCError() {
		if (mOnError != null) {
			mOnError.onError();
		}
	}

	public void startManager() {
		if (mNfcAdapter != null && mApiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mNfcAdapter.enableForegroundNdefPush(mActivity, createMessage());
		}
	}

	public void stopManager() {
		if (mNfcAdapter != null && mApiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mNfcAdapter.disableForegroundNdefPush(mActivity);
		}
	}

	@TargetApi(14)
	public NdefMessage createMessage() {
		// The payload is the message's bytes in the platform default charset, while
		// createMimeRecord encodes the type as US-ASCII and leaves the record id empty.
		return new NdefMessage(new NdefRecord [] {
			createMimeRecord(mMimeType, mMessage.getBytes())
		});
	}
	
	public NdefRecord createMimeRecord (String mimeType, byte[] payload) {
	    byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
	    return new NdefRecord(
	    		NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	}

}
