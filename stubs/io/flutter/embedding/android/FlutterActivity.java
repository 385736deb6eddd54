// Stand-in for Flutter's FlutterActivity (Flutter's embedding is not served as a jar): the screen
// that hosts a Flutter app. The Flutter engine is not here, so it is a plain Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
