/*
 * Decides where the app goes at start: a user who is not logged in is sent to the login screen.
 * After the user id is fetched, an album id of -1 leads to album selection; otherwise
 * XMainActivity opens on large screens and MainActivity on others. Results from login (request 0)
 * and album selection (request 1) continue along the same path.
 */
package by.eltafen.android.vkinlens;

import android.content.Intent;
import android.os.Bundle;

import by.eltafen.android.vkinlens.utils.PreferenceHelper;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;

public class StartActivity extends XActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (VkOAuthHelper.isLogged()) {
			VkClient.getInstance().getCurrentUserId(this, new Runnable() {
				
				@Override
				public void run() {
					// getAlbumId returns a boxed Long, so equals(-1L) compares values; -1 opens
					// album selection with request code 1.
					if (PreferenceHelper.getAlbumId().equals(-1L)) {
						startActivityForResult(new Intent(StartActivity.this, SyncAlbumSelectActivity.class), 1);
					} else {
						startActivity(new Intent(StartActivity.this, isLarge() ? XMainActivity.class : MainActivity.class));
						finish();
					}
				}
			});
		} else {
			startActivityForResult(new Intent(this, VkLoginActivity.class), 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				VkClient.getInstance().getCurrentUserId(this, new Runnable() {
					
					@Override
					public void run() {
						if (PreferenceHelper.getAlbumId().equals(-1L)) {
							startActivityForResult(new Intent(StartActivity.this, SyncAlbumSelectActivity.class), 1);
						} else {
							startActivity(new Intent(StartActivity.this, isLarge() ? XMainActivity.class : MainActivity.class));
							finish();
						}
					}
				});
			} else {
				// A login that does not return RESULT_OK closes this activity without opening the
				// main screen.
				finish();
			}
		} else if (requestCode == 1) {
			// If album selection does not return RESULT_OK, this activity stays open and nothing
			// is started.
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this, isLarge() ? XMainActivity.class : MainActivity.class));
				finish();
			}
		}
	}

}
