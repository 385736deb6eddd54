package app.metrics;

/**
 * Latest temperature sample of a smart-bike tag, kept per address.
 */
public class TempSample {

    public float temperature;
    public String payload;

    public TempSample() {}

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
