/*
 * Holds one AccessibilityBridge reference, which each setView call replaces.
 */
package app.platformview;

import io.flutter.view.AccessibilityBridge;

class ViewHolder {

    private AccessibilityBridge view;

    void setView(AccessibilityBridge view) {
        this.view = view;
    }

}
