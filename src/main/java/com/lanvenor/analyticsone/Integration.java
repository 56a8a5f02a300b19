package com.lanvenor.analyticsone;

import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

/**
 * One analytics system behind AnalyticsOne. IntegrationManager builds it by its class name with
 * the no-argument constructor and calls it on its handler thread only.
 */
public interface Integration {

    /**
     * Receives the AnalyticsOne instance. The integrations shown take its application from it.
     */
    void initialize(AnalyticsOne analyticsOne);

    /**
     * Matches the callback keys of AnalyticsOne.
     */
    String key();

    /**
     * Handed to the callback registered under key().
     */
    Object getUnderlyingInstance();

    /**
     * Each payload method receives one of the four BasePayload types.
     */
    void identify(IdentifyPayload payload);

    void event(EventPayload payload);

    /**
     * Screen and session payloads each carry a resume or pause state.
     */
    void screen(ScreenPayload payload);

    void session(SessionPayload payload);
}
