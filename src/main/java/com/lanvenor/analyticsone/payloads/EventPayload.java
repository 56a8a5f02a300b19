/*
 * Carries an event id and optional properties. All three constructors end in the JSONObject one,
 * so a map is converted only once and a missing map stays null.
 */
package com.lanvenor.analyticsone.payloads;

import java.util.Map;

import org.json.JSONObject;

/**
 * Properties are kept as a JSONObject, null when the event has none.
 */
public class EventPayload extends BasePayload {

    private final String eventId;
    private final JSONObject properties;

    public EventPayload(String eventId) {
        this(eventId, (JSONObject) null);
    }

    public EventPayload(String eventId, Map<String, String> properties) {
        // The null check keeps an event with no properties as null rather than as an empty
        // JSONObject; the Umeng integration tests for that null to choose its call.
        this(eventId, properties == null ? null : new JSONObject(properties));
    }

    public EventPayload(String eventId, JSONObject properties) {
        super(Type.event);
        this.eventId = eventId;
        this.properties = properties;
    }

    public String getEventId() {
        return eventId;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
