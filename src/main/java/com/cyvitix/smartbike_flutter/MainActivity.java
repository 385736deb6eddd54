/*
 * Runs the Flutter app inside a FlutterActivity and adds no behaviour of its own.
 */
package com.cyvitix.smartbike_flutter;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {

}
