package com.lanvenor.analyticsone.payloads;

/**
 * What the app hands to AnalyticsOne; IntegrationManager turns it into an action by its type.
 */
public abstract class BasePayload {

    public enum Type {
        identify, event, screen, session
    }

    /**
     * Set once by each subclass constructor and never changed.
     */
    private final Type type;

    BasePayload(Type type) {
        this.type = type;
    }

    public Type type() {
        return type;
    }
}
