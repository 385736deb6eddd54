/*
 * Receives a new Intent and answers with a boolean.
 */
package sbm.io;

import android.content.Intent;

public interface IntentListener {

    boolean onNewIntent(Intent intent);
}
