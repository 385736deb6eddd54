/*
 * Factory whose buildClient never returns: the options cast throws ClassCastException for other
 * non-null types, and otherwise throw null raises NullPointerException.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

import api.ApiConnection;
import api.ServiceApi;
import common.ConnectionSettings;

final class UnsupportedClientBuilder extends ServiceApi.ClientFactory {

  @Override
  public final ServiceApi.Client buildClient(
      Context context,
      Looper looper,
      ConnectionSettings settings,
      Object options,
      ApiConnection.Callbacks callback,
      ApiConnection.FailureListener failedListener) {
    ExtendedClientOptions opts = (ExtendedClientOptions) options;
    // Building this client is not supported.
    throw null;
  }
}
