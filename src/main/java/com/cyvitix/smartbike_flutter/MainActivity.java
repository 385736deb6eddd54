package com.cyvitix.smartbike_flutter;

import io.flutter.embedding.android.d_2;

/**
 * The body is empty, so all behavior comes from the superclass.
 */
public class MainActivity extends d_2 {

}
