/*
 * Checked exception whose message carries the text of a remote API error.
 */
package by.eltafen.android.vk.common;

public class VkExeption extends Exception {

	public VkExeption(String detailMessage) {
        super(detailMessage);
    }
}
