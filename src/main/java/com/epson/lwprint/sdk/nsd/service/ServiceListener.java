/*
 * The listener NsdManager hands services to: added, removed, and resolved with their details, each
 * resolution passed on once.
 */
package com.epson.lwprint.sdk.nsd.service;

/**
 * Receives the DNS-SD services that NsdManager browses.
 */
public interface ServiceListener {

    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
