/*
 * Wraps a jmDNS service event so that listeners see the SDK's own type; each getter reads straight
 * from the wrapped event.
 */
package com.epson.lwprint.sdk.nsd.service;

import javax.jmdns.ServiceInfo;

/**
 * A DNS-SD service event, handed on from jmDNS.
 */
public class ServiceEvent {

    private final javax.jmdns.ServiceEvent event;

    public ServiceEvent(javax.jmdns.ServiceEvent event) {
        this.event = event;
    }

    public String getName() {
        return event.getName();
    }

    public String getType() {
        return event.getType();
    }

    public ServiceInfo getInfo() {
        return event.getInfo();
    }
}
