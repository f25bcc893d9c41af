package config;

// The gate's state, as ExposureGate's field-assigning constructor takes it; gatestate.GateState
// implements it.
public interface GateConfig {
}
