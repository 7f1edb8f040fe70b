/*
 * Full-screen image viewer that hosts a FullscreenView, sliding in from the right on create and
 * out to the right on pause; comment, like and send events are passed on to that view.
 */
package by.eltafen.android.vkinlens;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import by.eltafen.android.vkinlens.view.FullscreenView;

public class ImagesViewerActivity extends XActivity {
	
	private FullscreenView fullscreenView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fullscreen);
		fullscreenView = (FullscreenView) findViewById(R.id.fullscreenView);
	}
	
	@Override
	public void onCommentClick(View view) {
		view.setSelected(!view.isSelected());
		if (fullscreenView != null) {
			// The comment toggle and onLiked both refresh the view's bar, with true for the
			// comment case and false for a like.
			fullscreenView.updateAB(true);
		}
	}

	@Override
	protected void onLiked() {
		if (fullscreenView != null) {
			fullscreenView.updateAB(false);
		}
	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
		super.onPause();
	}
	
	public void onSendClick(View view) {
		if (fullscreenView != null) {
			fullscreenView.onSendClick(view);
		}
	}
	
}
