package by.eltafen.android.vkinlens;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.fragments.UploadsViewerFragment;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

/**
 * Lists uploads in UploadsViewerFragment and tells it whether UploadService reports an error.
 */
public class UploadsViewerActivity  extends XActivity {

	private static final String TAG_FRAGMENT = "upload_viewer_fragment";

	private UploadService mService;
	
	private ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, 
	            IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	    	mService = (UploadService) ((by.eltafen.android.vk.common.upload.ServiceBinder)service).getService();
			UploadsViewerFragment uploadsViewerFragment = (UploadsViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT );
			if (uploadsViewerFragment != null) {
				// The fragment is added in onCreate, but the lookup can still return null if the
				// bind completes before it is attached, so the check is repeated in onResume.
				uploadsViewerFragment.checkForAttachError(mService.isError());
			}
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_detail);
        boolean isError = getIntent().getBooleanExtra("is_error", false);
        if (isError) {
	        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // The id must match the one the error notification was posted with, or it stays visible.
	        notificationManager.cancel(UploadService.NOTIFICATION_ID);
        }
        TextView abTitle = (TextView) findViewById(R.id.abTitle);
        abTitle.setText(R.string.ab_uploading);
        findViewById(R.id.abCheck).setVisibility(View.GONE);
        addFragment(R.id.fragmentContainer, TAG_FRAGMENT, new UploadsViewerFragment());
        
        Intent mServiceIntent = new Intent(this, UploadService.class);
		// Binding in onCreate pairs with the unbind in onDestroy; moving one of them without the
		// other leaks or unbinds an unbound connection.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        
	}
	
	/**
	 * Click handler referenced from the layout; the view's tag must hold the VkUploadEntity to
	 * delete.
	 */
	public void onDelete(View view) {
		UploadsViewerFragment uploadsViewerFragment = (UploadsViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT );
		if (uploadsViewerFragment != null) {
			uploadsViewerFragment.onDelete((VkUploadEntity)view.getTag());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mService is null until the first bind completes, so the first resume may skip this
		// check.
		if (mService != null) {
			UploadsViewerFragment uploadsViewerFragment = (UploadsViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT );
			if (uploadsViewerFragment != null) {
				uploadsViewerFragment.checkForAttachError(mService.isError());
			}
		}
	}
}
