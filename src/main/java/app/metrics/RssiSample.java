package app.metrics;

/**
 * Latest temperature sample of a smart-bike tag, kept per address.
 */
public class RssiSample {

    public float rssi;
    public String payload;

    public RssiSample() {}

    public void setRssi(float rssi) {
        this.rssi = rssi;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
