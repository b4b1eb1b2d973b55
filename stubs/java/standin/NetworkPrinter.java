// Stand-in for a network label printer (a device): it announces itself through DNS-SD with jmDNS
// until closed, as type _pdl-datastream._tcp.local. with TXT product and usb_MDL set to its model.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class NetworkPrinter implements Closeable {

    public static final String TYPE = "_pdl-datastream._tcp.local.";

    private final JmDNS jmdns;

    public NetworkPrinter(InetAddress address, String name, String model) throws IOException {
        jmdns = JmDNS.create(address, name);
        Map<String, String> txt = new HashMap<>();
        txt.put("product", model);
        txt.put("usb_MDL", model);
        // Announces port 9100 but opens no listener there, so a connection to it finds nothing
        // serving.
        jmdns.registerService(ServiceInfo.create(TYPE, name, 9100, 0, 0, txt));
    }

    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
    }
}
