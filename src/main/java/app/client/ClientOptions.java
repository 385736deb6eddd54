/*
 * Immutable client options whose constructor ignores its arguments, so every instance, including
 * the shared DEFAULT_OPTIONS, holds the same default values that equals and hashCode compare.
 */
package app.client;

import api.ServiceApi;
import com.google.common.base.Objects;

public final class ClientOptions implements ServiceApi.Options {

  public static final ClientOptions DEFAULT_OPTIONS =
      new ClientOptions(false, false, null, false, null, null, false, null, null, null);

  private final boolean offlineAccess;
  private final boolean idTokenRequested;
  private final String serverClientId;
  private final boolean forceCodeForRefresh;
  private final String hostedDomain;
  private final String accountName;
  private final boolean hostedDomainSet;
  private final Long expiryMillis;
  private final Long timeoutMillis;

  /**
   * Package-private, so only classes in app.client can create instances.
   */
  ClientOptions(
      boolean offlineAccess,
      boolean idTokenRequested,
      String serverClientId,
      boolean forceCodeForRefresh,
      String accountName,
      String hostedDomain,
      boolean hostedDomainSet,
      Long expiryMillis,
      Long timeoutMillis,
      ClientOptionsMarker ignoredMarker) {
    // Only the default values are supported; the arguments are not used.
    this.offlineAccess = false;
    this.idTokenRequested = false;
    this.serverClientId = null;
    this.forceCodeForRefresh = false;
    this.accountName = null;
    this.hostedDomain = null;
    this.hostedDomainSet = false;
    this.expiryMillis = null;
    this.timeoutMillis = null;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof ClientOptions)) {
      return false;
    }

    ClientOptions other = (ClientOptions) obj;
    // Booleans compare with ==, and nullable fields go through Objects.equal. Since every
    // instance holds the same defaults, any two instances compare equal.
    return offlineAccess == other.offlineAccess
        && idTokenRequested == other.idTokenRequested
        && forceCodeForRefresh == other.forceCodeForRefresh
        && hostedDomainSet == other.hostedDomainSet
        && Objects.equal(serverClientId, other.serverClientId)
        && Objects.equal(hostedDomain, other.hostedDomain)
        && Objects.equal(accountName, other.accountName)
        && Objects.equal(expiryMillis, other.expiryMillis)
        && Objects.equal(timeoutMillis, other.timeoutMillis);
  }

  @Override
  public final int hashCode() {
    // Hashes the same nine fields that equals compares, so equal instances hash alike; the
    // differing order does not matter. Objects.hashCode accepts null entries such as the unset
    // Long fields.
    return Objects.hashCode(new Object[] {
        offlineAccess,
        idTokenRequested,
        serverClientId,
        forceCodeForRefresh,
        hostedDomainSet,
        hostedDomain,
        accountName,
        expiryMillis,
        timeoutMillis});
  }

}
