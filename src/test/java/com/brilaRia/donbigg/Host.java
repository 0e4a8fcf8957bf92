/*
 * Stands in for the Android system in Robolectric tests. Calls to startService are queued by
 * Robolectric; await drains that queue into service instances kept one per class, then idles the
 * main looper so posted work and local broadcasts are delivered. A receiver registered in the
 * constructor collects broadcasts of the given actions. await(action) hands them out one at a
 * time.
 */
package com.brilaRia.donbigg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part in tests: runs the services that the code starts, one instance a class,
 * and collects the local broadcasts of the given actions.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds received broadcasts in arrival order until await(action) removes them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name: a service is created on its first start and reused afterwards, so state
     * it keeps between starts survives, as in a single running instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared across all services; each start gets the next id, starting at 1.
     */
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches only if the filter holds every category the intent carries, so adding
        // DEFAULT lets intents that carry that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Services started from inside onStartCommand join the same queue and are run before the
        // loop ends.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // The class comes from the intent's component name, hence the unchecked cast;
                // create() runs onCreate once for the new instance.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs what is started and the main looper until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        // Polls every 5 ms for up to 10 seconds. Each pass runs pending starts, then idles the
        // main looper, then checks. A condition that already holds returns on the first pass
        // without sleeping, and running past the deadline fails the test.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /** Waits for the next broadcast of the action and takes it. */
    Intent await(String action) throws Exception {
        // A one-element array carries the match out of the lambda.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : broadcasts) {
                // Takes the earliest matching broadcast and removes it, so a second await for the
                // same action waits for a new broadcast; remove returns true once it is taken.
                if (intent.getAction().equals(action)) return broadcasts.remove(found[0] = intent);
            }
            return false;
        });
        return found[0];
    }
}
