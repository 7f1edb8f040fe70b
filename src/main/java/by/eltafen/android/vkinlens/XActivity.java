/*
 * Base activity for the app's screens: it sets the window format, fade transitions, tiled header
 * backgrounds, and analytics and crash-report sessions, and supplies public click handlers that
 * take the clicked View. The photo handlers read a PhotoItem from the view's tag and send requests
 * through VkClient. On success they update the item and call hooks such as onLiked, which
 * subclasses override. Three text-input dialogs (photo comment, album create or rename, wall
 * comment) are built the same way: an EditText with side margins, OK and cancel buttons that
 * swallow dismiss errors, a transparent window on newer API levels, and a guarded show.
 */
package by.eltafen.android.vkinlens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import by.eltafen.android.common.XFragmentActivity;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vkinlens.fragments.AlbumsFragment;
import by.eltafen.android.vkinlens.fragments.TimelineFragment;
import by.eltafen.android.vkinlens.task.TaskManager;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.Like;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;
import by.eltafen.android.vkinlens.vk.error.VkErrorHandler;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Subclasses inherit the lifecycle setup below. The instanceof checks against StartActivity and
 * MainActivity exclude those two screens, and anything derived from them, from the fade
 * transitions.
 */
public class XActivity extends XFragmentActivity {

    /**
     * Request codes for startActivityForResult; REQUEST_ADD_PICTURE is sent by the camera handlers
     * and matched again in XMainActivity.onActivityResult, so each code must stay distinct.
     */
    public static final int REQUEST_ADD_PICTURE = 0x1;
    public static final int REQUEST_ALBUM = 0x2;
    public static final int REQUEST_USER_DIALOG = 0x3;
    public static final int REQUEST_DO_CROP = 0x4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade in and out applies to every screen except StartActivity, MainActivity and their
        // subclasses, XMainActivity included; onPause repeats the same check so entering and
        // leaving use matching animations.
        if (!(this instanceof StartActivity) && !(this instanceof MainActivity)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // Sets the app-specific texts for the crash notification before onStart opens any
        // crash-report session.
        BugSenseHandler.setLocalizedNotification(getString(R.string.app_name), getString(R.string.error_title), getString(R.string.error_description));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface format for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onPause() {
        if (!(this instanceof StartActivity) && !(this instanceof MainActivity)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each container is looked up by id and may be absent from the current layout, hence the
        // null checks. The single header drawable, set to repeat in both directions, is shared by
        // every container that is found, and it is reapplied on each resume.
        View panelContainer = findViewById(R.id.panelContainer);
        View topPanelContainer = findViewById(R.id.topPanelContainer);
        View btnContainer = findViewById(R.id.btnContainer);
        View bottomPanel = findViewById(R.id.bottomPanel);
        View bottomContainer = findViewById(R.id.bottomContainer);
        BitmapDrawable drawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.bg_header);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if (topPanelContainer != null) {
            topPanelContainer.setBackgroundDrawable(drawable);
        }
        if (panelContainer != null) {
            panelContainer.setBackgroundDrawable(drawable);
        }
        if (btnContainer != null) {
            btnContainer.setBackgroundDrawable(drawable);
        }
        if (bottomPanel != null) {
            bottomPanel.setBackgroundDrawable(drawable);
        }
        if (bottomContainer != null) {
            bottomContainer.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void showLoadingDialog() {
        // The loading indicator is a view in the layout rather than a dialog; a screen whose
        // layout has no view with id loading shows nothing.
        View loading = findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dismissLoadingDialog() {
        // GONE also frees the indicator's layout space; this does nothing when the layout lacks
        // the view.
        View loading = findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session opened here is paired with onEndSession in onStop, so each visible
        // period of a screen forms one analytics session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Crash reporting starts on every start of any subclass, so a screen returned to reports
        // again; the session is closed in onStop.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        BugSenseHandler.closeSession(this);
    }

    public void onLikeClick(View v) {
        // The clicked view must carry the PhotoItem in its tag. A missing item, or one already
        // marked liked, returns early, so repeated taps send no second like.
        final PhotoItem item = (PhotoItem) v.getTag();
        if (item == null || item.isLiked()) {
            return;
        }
        // The event parameters are the photo's id, owner, creation time and image URLs;
        // String.valueOf turns a null URL into the text null instead of failing.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("pid", String.valueOf(item.getPid()));
        params.put("created", String.valueOf(item.getCreated()));
        params.put("ownerId", String.valueOf(item.getOwnerId()));
        params.put("srcXXBig", String.valueOf(item.getSrcXXBig()));
        params.put("src", String.valueOf(item.getSrc()));
        params.put("srcBig", String.valueOf(item.getSrcBig()));
        params.put("srcXBig", String.valueOf(item.getSrcXBig()));
        FlurryAgent.logEvent("like", params);
        // The Integer passed to success becomes the new like count. The user-like flag is set to 1
        // and isLiked to true before the onLiked hook runs.
        VkClient.getInstance().like(XActivity.this, item.getOwnerId(), "photo", item.getPid(), new ISuccess<Integer>() {
            @Override
            public void success(Integer obj) {
                Like likes = item.getLikes();
                // A photo that had no Like object gets one built from an empty JSONObject, which
                // is attached to the item before its fields are set.
                if (likes == null) {
                    likes = new Like(new JSONObject());
                    item.setLikes(likes);
                    likes.setCount(obj);
                    likes.setUserLikes(1);
                } else {
                    likes.setCount(obj);
                    likes.setUserLikes(1);
                }
                item.setIsLiked(true);
                onLiked();
            }
        });
    }

    /**
     * Hook called after a like succeeds and the item has been updated; it is empty here, and
     * XMainActivity overrides it to refresh its fullscreen view.
     */
    protected void onLiked() {
    }

    public void onMenuClick(View v) {
        // The listener ignores which, so any picked option runs VkErrorHandler.asyncExit and then
        // finishes this activity.
        DialogBuilder.options(this, R.string.menu, R.array.options_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VkErrorHandler.asyncExit(XActivity.this);
                finish();
            }
        });
    }

    public void onCameraClick(View v) {
        FlurryAgent.logEvent("onCameraClick");
        Intent intent = new Intent(this, TakeImageActivity.class);
        // Only AlbumDetailActivity asks for a result, with REQUEST_ADD_PICTURE, so the taken image can
        // be handled by the caller.
        if (this instanceof AlbumDetailActivity) {
            intent.putExtra("need_result", true);
            startActivityForResult(intent, REQUEST_ADD_PICTURE);
        } else {
            startActivity(intent);
        }
    }

    public void onCommentClick(View v) {
        FlurryAgent.logEvent("onCommentClick");
        // The item comes from the view's tag and is captured by the listeners below. The EditText
        // gets 8dp side margins, converted to pixels by UiUtil.getDp.
        final PhotoItem item = (PhotoItem) v.getTag();
        final EditText input = new EditText(this);
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.leftMargin = UiUtil.getDp(this, 8);
        marginLayoutParams.rightMargin = UiUtil.getDp(this, 8);
        input.setLayoutParams(marginLayoutParams);
        input.setHint(R.string.hint_comment);
        AlertDialog.Builder alert = DialogBuilder.createBuilder(this);
        alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read before the field is cleared and the dialog dismissed;
                // exceptions from dismiss are swallowed, so sending still goes ahead.
                String message = input.getText().toString();
                input.setText("");
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
                // Empty input sends nothing. Otherwise the Runnable runs once createPhotoComment
                // completes: it logs the event, marks the item through TaskManager.needToRefresh,
                // and redraws the fragment tagged timeline if one is attached.
                if (!StringUtil.isEmpty(message)) {
                    VkClient.getInstance().createPhotoComment(XActivity.this, false, item, message, new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("pid", String.valueOf(item.getPid()));
                            params.put("created", String.valueOf(item.getCreated()));
                            params.put("ownerId", String.valueOf(item.getOwnerId()));
                            params.put("srcXXBig", String.valueOf(item.getSrcXXBig()));
                            params.put("src", String.valueOf(item.getSrc()));
                            params.put("srcBig", String.valueOf(item.getSrcBig()));
                            params.put("srcXBig", String.valueOf(item.getSrcXBig()));
                            FlurryAgent.logEvent("comment", params);
                            TaskManager.getInstance().needToRefresh(item);
                            TimelineFragment fragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag("timeline");
                            if (fragment != null) {
                                fragment.notifyAdapter();
                            }
                        }
                    });
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        });
        alert.setTitle(R.string.title_photo_comment);
        final AlertDialog alertDialog = alert.create();
        int padding = UiUtil.getDp(this, 10);
        // setView's spacing arguments place the input with 10dp padding on every side.
        alertDialog.setView(input, padding, padding, padding, padding);
        try {
            // Above API level 10 the dialog window's background is made transparent. Any exception
            // from this step or from show is swallowed, so the dialog then simply does not appear.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    public void onAddAlbumClick(View v) {
        // A null album puts createRenameAlbumDialog in create mode; on success the fragment tagged
        // albums, if present, is refreshed with refresh(false, true).
        createRenameAlbumDialog(null, R.string.title_album_create, new Runnable() {
            @Override
            public void run() {
                AlbumsFragment fragment = (AlbumsFragment) getSupportFragmentManager().findFragmentByTag("albums");
                if (fragment != null) {
                    fragment.refresh(false, true);
                }
            }
        });
    }

    /**
     * album selects the mode: null creates a new album with the typed name, and non-null prefills
     * its title and renames it. runnable runs only from the success callback of either request,
     * never on empty input or cancel.
     */
    protected void createRenameAlbumDialog(final PhotoAlbum album, int titleId, final Runnable runnable) {
        final EditText input = new EditText(this);
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.leftMargin = UiUtil.getDp(this, 8);
        marginLayoutParams.rightMargin = UiUtil.getDp(this, 8);
        input.setLayoutParams(marginLayoutParams);
        input.setHint(R.string.hint_album_name);
        if (album != null) {
            input.setText(album.getTitle());
        }
        AlertDialog.Builder alert = DialogBuilder.createBuilder(this);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = input.getText().toString();
                input.setText("");
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
                // In rename mode the new title is written into the album object before editAlbum
                // is called. The album's current privacy and comment privacy are passed unchanged,
                // so only the title differs.
                if (!StringUtil.isEmpty(message)) {
                    if (album == null) {
                        VkClient.getInstance().createPhotoAlbum(XActivity.this, message, new ISuccess<PhotoAlbum>() {

                            @Override
                            public void success(PhotoAlbum obj) {
                                runnable.run();
                            }

                        });
                    } else {
                        album.setTitle(message);
                        VkClient.getInstance().editAlbum(XActivity.this, album, album.getPrivacy(), album.getCommentPrivacy(), new ISuccess<Integer>() {
                            @Override
                            public void success(Integer obj) {
                                runnable.run();
                            }
                        });
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        });
        alert.setTitle(titleId);
        final AlertDialog alertDialog = alert.create();
        int padding = UiUtil.getDp(this, 10);
        alertDialog.setView(input, padding, padding, padding, padding);
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the photo comment and album dialogs, the OK button passes the text to success even
     * when it is empty, leaving the caller to decide what an empty comment means. Cancel calls
     * nothing.
     */
    protected void createWallComment(final ISuccess<String> success) {
        final EditText input = new EditText(this);
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.leftMargin = UiUtil.getDp(this, 8);
        marginLayoutParams.rightMargin = UiUtil.getDp(this, 8);
        input.setLayoutParams(marginLayoutParams);
        input.setHint(R.string.hint_wall_comment);
        AlertDialog.Builder alert = DialogBuilder.createBuilder(this);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = input.getText().toString();
                input.setText("");
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
                success.success(message);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        });
        alert.setTitle(R.string.title_wall_comment);
        final AlertDialog alertDialog = alert.create();
        int padding = UiUtil.getDp(this, 10);
        alertDialog.setView(input, padding, padding, padding, padding);
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    public boolean isLarge() {
        // Boolean.valueOf gives true only for the text true in any letter case, so any other value
        // of the is_large resource means false.
        return Boolean.valueOf(getString(R.string.is_large));
    }
}
