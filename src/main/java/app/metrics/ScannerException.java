package app.metrics;

/**
 * Thrown when the device offers no Bluetooth LE scanner.
 */
public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
