/*
 * Drives RNEpsonLWModule from start to end under Robolectric, calling it the way a React Native
 * app would, and prints every event and every promise outcome. Calls run one at a time:
 * getVersion, then discovery of a NetworkPrinter announced on the loopback address, then
 * setPrinter, getStatus, printImage, tapeFeed and cancelPrint. The map from the first
 * EpsonLWPrinterFound event is the printer handed to every later call, so the run stops with an
 * error if discovery finds nothing.
 */
package fr.zalteria.epsonlw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.NetworkPrinter;

/**
 * The example: under Robolectric (the Android host) it does the host's part, and calls the module
 * as JavaScript would, printing every event and every promise's outcome. Started by the README's
 * start command, with -Dimage=PNG and optionally -Dmodel, -Dcopies, -DtapeWidth and -Dmargin.
 */
@RunWith(RobolectricTestRunner.class)
public class EpsonLWExample {

    /**
     * Runs one module method with a Promise that prints the result or the rejection and then
     * releases the latch, so the calls happen strictly one after another.
     */
    private static void call(String method, Consumer<Promise> call) throws InterruptedException {
        CountDownLatch settled = new CountDownLatch(1);
        call.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(method + " -> " + value);
                settled.countDown();
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(method + " -> rejected " + code + ": " + message);
                settled.countDown();
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                // The throwable is dropped; only the code and the message are printed.
                reject(code, message);
            }
        });
        // The wait ends after 60 seconds whether or not the promise settled, so a call that never
        // settles only slows the run.
        settled.await(60, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        // The model the printer is announced with comes from -Dmodel, or else from the second
        // entry of getBonjourSupportModels.
        String model = System.getProperty("model", new LWPrintProductInformation().getBonjourSupportModels()[1]);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        BlockingQueue<ReadableMap> found = new LinkedBlockingQueue<>();
        // Registering this lambda as the JS event emitter means every event the module emits is
        // printed here, and found printers are queued for the discovery step.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, body) -> {
            System.out.println("event " + name + " " + body);
            if (name.equals("EpsonLWPrinterFound")) found.add((ReadableMap) body);
        });
        // The package creates a single module, so index 0 is the RNEpsonLWModule.
        RNEpsonLWModule module = (RNEpsonLWModule) new RNEpsonLWPackage().createNativeModules(context).get(0);

        call("getVersion", module::getVersion);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(loopback);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        ReadableMap printer;
        // The NetworkPrinter stays open only while discovery runs; try-with-resources closes it
        // once stopDiscover has returned.
        try (NetworkPrinter standIn = new NetworkPrinter(loopback, "example-printer", model)) {
            call("startDiscover", p -> module.startDiscover(1, JavaOnlyArray.of(), p));
            // The first found printer is taken, waiting up to 30 seconds; null means none arrived
            // in that time.
            printer = found.poll(30, TimeUnit.SECONDS);
            call("stopDiscover", module::stopDiscover);
        }
        if (printer == null) {
            throw new AssertionError("no printer found");
        }

        call("setPrinter", p -> module.setPrinter(printer, p));
        call("getStatus", p -> module.getStatus(printer, p));
        JavaOnlyMap options = new JavaOnlyMap();
        // An option goes into the map only when its system property is set, so -Dcopies=2 adds
        // copies=2 and any option left unset is absent from the map.
        for (String option : new String[] {"copies", "tapeWidth", "margin"}) {
            if (System.getProperty(option) != null) options.putInt(option, Integer.getInteger(option));
        }
        // The PNG named by -Dimage is read whole and passed as a Base64 string, the form
        // printImage takes.
        String image = Base64.encodeToString(Files.readAllBytes(Paths.get(System.getProperty("image"))), Base64.DEFAULT);
        call("printImage", p -> module.printImage(printer, image, options, p));
        call("tapeFeed", p -> module.tapeFeed(printer, 10, p));
        call("cancelPrint", module::cancelPrint);
    }
}
