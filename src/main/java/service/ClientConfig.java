package service;

/**
 * The settings an API client hands to the service client it builds. A direct bind to the service
 * needs none of them, so there are no members yet.
 */
public final class ClientConfig {
}
