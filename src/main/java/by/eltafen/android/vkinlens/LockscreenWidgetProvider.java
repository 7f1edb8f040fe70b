/*
 * Widget provider that keeps all of WidgetProvider's behaviour under its own class.
 */
package by.eltafen.android.vkinlens;

public class LockscreenWidgetProvider extends WidgetProvider {

}
