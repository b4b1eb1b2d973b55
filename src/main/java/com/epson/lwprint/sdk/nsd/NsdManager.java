/*
 * A DNS-SD browser on one network address, built on jmDNS. Each SDK ServiceListener is wrapped in
 * one jmDNS adapter that turns jmDNS events into SDK ServiceEvents. The adapter passes each
 * resolution on only once, until the service is removed: the shared resolved set, keyed by service
 * name and TXT text, filters out repeats. requestServiceInfo starts a resolution whose result
 * comes back through those adapters.
 */
package com.epson.lwprint.sdk.nsd;

import com.epson.lwprint.sdk.nsd.service.ServiceEvent;
import com.epson.lwprint.sdk.nsd.service.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;

/**
 * DNS-SD on one address, through jmDNS.
 */
public class NsdManager {

    private final JmDNS jmdns;
    /**
     * Each listener keeps one adapter, so adding it for several types reuses it, and
     * removeServiceListener can find the exact object that jmDNS holds.
     */
    private final Map<ServiceListener, javax.jmdns.ServiceListener> listeners = new HashMap<>();
    /**
     * A concurrent set, because jmDNS calls the adapters on its own threads.
     */
    private final Set<String> resolved = ConcurrentHashMap.newKeySet();

    public NsdManager(InetAddress address) throws IOException {
        jmdns = JmDNS.create(address);
    }

    public synchronized void addServiceListener(String type, final ServiceListener listener) {
        javax.jmdns.ServiceListener adapter = listeners.get(listener);
        if (adapter == null) {
            adapter = new javax.jmdns.ServiceListener() {
                @Override
                public void serviceAdded(javax.jmdns.ServiceEvent event) {
                    listener.serviceAdded(new ServiceEvent(event));
                }

                @Override
                public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                    // Every resolution remembered for this service is cleared, so if the service
                    // comes back it is reported again. The newline after the name keeps "Printer"
                    // from clearing the entries for "Printer 2".
                    resolved.removeIf(key -> key.startsWith(event.getInfo().getQualifiedName() + "\n"));
                    listener.serviceRemoved(new ServiceEvent(event));
                }

                @Override
                public void serviceResolved(javax.jmdns.ServiceEvent event) {
                    // jmDNS resolves a browsed service itself and again for each request, so the same
                    // details arrive more than once: each is handed on once until the service is removed.
                    if (resolved.add(event.getInfo().getQualifiedName() + "\n" + event.getInfo().getNiceTextString())) {
                        listener.serviceResolved(new ServiceEvent(event));
                    }
                }
            };
            listeners.put(listener, adapter);
        }
        jmdns.addServiceListener(type, adapter);
    }

    /**
     * The adapter stays in the map after removal, so adding the same listener again reuses it.
     */
    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        javax.jmdns.ServiceListener adapter = listeners.get(listener);
        if (adapter != null) {
            jmdns.removeServiceListener(type, adapter);
        }
    }

    /**
     * Asks for the service's details; they arrive at the listeners' serviceResolved. The timeout
     * is in milliseconds.
     */
    public void requestServiceInfo(String type, String name, int timeout) {
        jmdns.requestServiceInfo(type, name, timeout);
    }

    public void unregisterAllServices() {
        jmdns.unregisterAllServices();
    }

    public void close() {
        // Any error from closing jmDNS is ignored.
        try {
            jmdns.close();
        } catch (IOException ignore) {
        }
    }
}
