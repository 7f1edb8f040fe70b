/*
 * Checks model objects built from JSON. A photo keeps its fields through a Parcel round trip,
 * dialogs and audio tracks compare by their identifying fields, and a news item with nothing to
 * like has no like object id.
 */
package by.eltafen.android.common.http.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkAudio;
import by.eltafen.android.vkinlens.vk.bo.NewsItem;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

    @Test
    public void modelReadFromJsonSurvivesAParcel() throws Exception {
        // "pid" is given as a string yet read back as Long 42, while "user_likes":1 and
        // "comments_closed":1 are expected to come back as true.
        PhotoItem photo = PhotoItem.MODEL_CREATOR.create(new JSONObject(
                "{\"pid\":\"42\",\"owner_id\":7,\"src\":\"http://x/1.png\",\"likes\":{\"count\":3,\"user_likes\":1},\"comments_closed\":1}"));
        photo.setUser(new UserItem(new JSONObject("{\"uid\":7,\"first_name\":\"Anna\",\"last_name\":\"Ivanova\"}")));

        Parcel parcel = Parcel.obtain();
        photo.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the same bytes are read
        // back.
        parcel.setDataPosition(0);
        PhotoItem copy = PhotoItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(Long.valueOf(42), copy.getPid());
        assertEquals(Long.valueOf(7), copy.getOwnerId());
        assertEquals(3, copy.getLikeCount());
        assertTrue(copy.isLiked());
        assertTrue(copy.isCommentsClosed());
        assertEquals("Anna Ivanova", copy.getUser().getName());
        // Fields missing from the JSON come back as null or false after the round trip.
        assertNull(copy.getText());
        assertFalse(copy.isSelected());
    }

    @Test
    public void equalDialogsAndTracksShareAHashAndATrackDiffersFromOtherObjects() throws Exception {
        Dialog chat = new Dialog(new JSONObject("{\"chat_id\":7,\"uid\":1}"));
        // Two dialogs with the same chat_id but different uid collapse to one set entry, so
        // equality and hash follow chat_id here, not uid.
        assertEquals(1, new HashSet<Object>(Arrays.asList(chat, new Dialog(new JSONObject("{\"chat_id\":7,\"uid\":2}")))).size());
        VkAudio track = new VkAudio(new JSONObject("{\"aid\":5,\"owner_id\":1}"));
        assertEquals(1, new HashSet<Object>(Arrays.asList(track, new VkAudio(new JSONObject("{\"aid\":5,\"owner_id\":1}")))).size());
        assertFalse(track.equals(null));
        assertFalse(track.equals(chat));
        // A track with no aid or owner_id is not equal to one with aid 5.
        assertFalse(track.equals(new VkAudio(new JSONObject("{}"))));
    }

    @Test
    public void newsItemWithoutPhotosOrAttachmentHasNoLikeObject() throws Exception {
        assertNull(new NewsItem(new JSONObject("{\"type\":\"wall_photo\",\"source_id\":7}")).getLikeObjectId());
    }
}
