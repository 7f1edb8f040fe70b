/*
 * Reads a string from the first record of the first NDEF message in an intent and passes it to an
 * OnResult callback. The constructor looks up the NFC adapter and, if the activity was started by
 * an NDEF discovery, reads that intent at once; with no adapter it calls OnError instead.
 * startManager registers a receiver and enables foreground dispatch with a broadcast
 * PendingIntent, and stopManager disables and unregisters both, so the calls should be paired.
 * newIntent reads intents later delivered to the activity.
 */
package by.eltafen.android.common.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Parcelable;

@TargetApi(10)
public class NFCRecieveManager {

	public interface OnResult {

		public void onResult(String nfcString);
	}

	private OnResult mOnResult;

	private OnError mOnError;

	private int mApiVersion;

	private Activity mActivity;

	private BroadcastReceiver mReceiver;

	private NfcAdapter mNfcAdapter;

	public NFCRecieveManager(final Activity activity, OnResult onResult,
			OnError onError) {
		mActivity = activity;
		mOnError = onError;
		mOnResult = onResult;
		mApiVersion = Build.VERSION.SDK_INT;
		// GINGERBREAD is API level 9, so the adapter is looked up only on 10 and above; on older
		// versions mNfcAdapter stays null and the error callback fires below.
		if (mApiVersion > Build.VERSION_CODES.GINGERBREAD) {
			NfcManager manager = (NfcManager) activity
					.getSystemService(Context.NFC_SERVICE);
			mNfcAdapter = manager.getDefaultAdapter();
			if (activity.getIntent().getAction() != null
					&& activity.getIntent().getAction()
							.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
				processIntent(activity.getIntent());
			}
		}
		if (mNfcAdapter == null) {
			onNFCError();
		}
	}

	protected void onStringRecieve(String nfcString) {
		if (mOnResult != null) {
			mOnResult.onResult(nfcString);
		}
	}

	protected void onNFCError() {
		if (mOnError != null) {
			mOnError.onError();
		}
	}

	@TargetApi(10)
	private void processIntent(Intent intent) {
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Only the first message and its first record are read, and the payload bytes become a
		// string in the platform default charset.
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		onStringRecieve(new String(msg.getRecords()[0].getPayload()));
	}

	public void startManager() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				processIntent(intent);

			}
		};
		mActivity.registerReceiver(mReceiver, filter);
		if (mNfcAdapter != null) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity,
					0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			mNfcAdapter.enableForegroundDispatch(mActivity, pendingIntent,
					new IntentFilter[] { filter }, null);
		}
	}

	public void stopManager() {
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(mActivity);
		}
		// mReceiver is set only by startManager, so this skips unregistering when the manager was
		// never started.
		if (mReceiver != null) {
			mActivity.unregisterReceiver(mReceiver);
		}
	}

	public void newIntent(Intent intent) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			processIntent(intent);
		}
	}
}
