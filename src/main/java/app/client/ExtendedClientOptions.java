package app.client;

import api.ServiceApi;

/** The options of the client that UnsupportedClientBuilder is asked for. */
final class ExtendedClientOptions implements ServiceApi.Options {
}
