/*
 * Wraps each payload type in a small command object whose run method forwards that payload to the
 * matching Integration method. Each factory captures its payload in an anonymous subclass, so the
 * same action can be run against several integrations in turn without checking the payload type
 * again.
 */
package com.lanvenor.analyticsone;

import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

/**
 * A payload bound to the integration call that handles it.
 */
abstract class IntegrationAction {

    /**
     * May be called once for each integration; every call receives the same captured payload
     * object.
     */
    abstract void run(Integration integration);

    static IntegrationAction identify(final IdentifyPayload payload) {
        return new IntegrationAction() {
            @Override
            void run(Integration integration) {
                integration.identify(payload);
            }
        };
    }

    static IntegrationAction event(final EventPayload payload) {
        return new IntegrationAction() {
            @Override
            void run(Integration integration) {
                integration.event(payload);
            }
        };
    }

    static IntegrationAction screen(final ScreenPayload payload) {
        return new IntegrationAction() {
            @Override
            void run(Integration integration) {
                integration.screen(payload);
            }
        };
    }

    static IntegrationAction session(final SessionPayload payload) {
        return new IntegrationAction() {
            @Override
            void run(Integration integration) {
                integration.session(payload);
            }
        };
    }
}
