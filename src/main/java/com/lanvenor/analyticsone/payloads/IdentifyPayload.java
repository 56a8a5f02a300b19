/*
 * Carries the user id that each integration passes to its own sign-in or identify call.
 */
package com.lanvenor.analyticsone.payloads;

public class IdentifyPayload extends BasePayload {

    private final String id;

    public IdentifyPayload(String id) {
        super(Type.identify);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
