/*
 * Client interface that also lets callers register remote callbacks and release the client.
 */
package app.client;

import api.ServiceApi;
import remote.RemoteCallbacks;

public interface ServiceCallbacks extends ServiceApi.Client {
  void registerCallback(RemoteCallbacks callback);
  void release();
}
