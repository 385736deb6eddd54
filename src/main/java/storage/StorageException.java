package storage;

/** A file store could not read or write what it was asked to. */
public class StorageException extends Exception {
}
