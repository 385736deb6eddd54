// Stand-in for Flutter's AccessibilityBridge (the Flutter engine is not served): the bridge a
// platform view holder keeps.
package io.flutter.view;

public class AccessibilityBridge {
}
