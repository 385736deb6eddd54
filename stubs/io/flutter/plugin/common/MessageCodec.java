// Stand-in for Flutter's MessageCodec (the Flutter engine is not served): the codec type a
// platform view factory hands out for its creation arguments.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
