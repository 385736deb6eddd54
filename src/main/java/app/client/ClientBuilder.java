/*
 * Factory that builds a RemoteClient whose options come from the connection settings; the options
 * argument is cast to ClientOptions, so another type throws ClassCastException, but the cast value
 * itself is not used.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

import api.ApiConnection;
import api.ServiceApi;
import common.ConnectionSettings;
import remote.RemoteClient;

final class ClientBuilder extends ServiceApi.ClientFactory {

  @Override
  public final ServiceApi.Client buildClient(
      Context context,
      Looper looper,
      ConnectionSettings settings,
      Object options,
      ApiConnection.Callbacks callback,
      ApiConnection.FailureListener onFailedListener) {
    ClientOptions opts = (ClientOptions) options;
    return new RemoteClient(
        context, looper, true, settings, RemoteClient.optionsFrom(settings), callback, onFailedListener);
  }
}
