/*
 * Holds the shared base address for calls to remote API methods.
 */
package by.eltafen.android.vk.common;

public interface API {
	String HOST = "https://api.vkontakte.ru/method/";
}
