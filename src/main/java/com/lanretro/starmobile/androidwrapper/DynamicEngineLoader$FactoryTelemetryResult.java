package com.lanretro.starmobile.androidwrapper;

import com.lanretro.starmobile.engine.MobileSecurityEngineFactory;

import java.util.Map;

public class DynamicEngineLoader$FactoryTelemetryResult {
    private MobileSecurityEngineFactory factory;
    private Map telemetry;

    public DynamicEngineLoader$FactoryTelemetryResult(MobileSecurityEngineFactory mobileSecurityEngineFactory, Map map) {
        this.factory = mobileSecurityEngineFactory;
        this.telemetry = map;
    }

    public MobileSecurityEngineFactory getEngineFactory() {
        return this.factory;
    }

    public Map getTelemetryData() {
        return this.telemetry;
    }
}
