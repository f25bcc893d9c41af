package timing;

// The gate's clock: ExposureGate keeps it and reads time from SystemClock.
public final class GateClock {
}
