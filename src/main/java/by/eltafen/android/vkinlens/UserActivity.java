/*
 * Shows one user's profile from the UserItem passed under the "ITEM" extra. It binds the photo
 * into the icon with ImageLoader, sets the title to the first and last name, and gives the pager
 * view and item to UserDetailViewController. Without the extra, only the bare layout is shown.
 */
package by.eltafen.android.vkinlens;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.view.UserDetailViewController;

import com.google.android.imageloader.ImageLoader;

public class UserActivity extends XActivity {

    public static final String INTENT_ITEM = "ITEM";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // Null when the starter put no parcel under INTENT_ITEM; everything below is then skipped.
        UserItem item = getIntent().getParcelableExtra(INTENT_ITEM);
        if (item != null) {
            ImageView userIcon =  (ImageView) findViewById(R.id.userIcon);
            ImageLoader.get(this).bind(userIcon, item.getPhoto(), null);
            setText(R.id.abTitle, item.getFirstName() + " " + item.getLastName());

            View detailPager = findViewById(R.id.refUserDetailPager);
            UserDetailViewController userDetailViewController = new UserDetailViewController(this, detailPager, item);
        }
    }
}
