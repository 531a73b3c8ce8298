package com.dradevan.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers: background work, local broadcasts, a local HTTP server and the host's MediaStore. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Plays the host's part for started services: each service the app starts gets its intent
     * through onStartCommand, one instance a class, as Android does.
     */
    static final class Host {
        final Map<String, Service> services = new HashMap<>();
        private int startId;

        <T extends Service> T service(Class<T> type) {
            return type.cast(services.computeIfAbsent(type.getName(),
                    name -> Robolectric.buildService(type).create().get()));
        }

        /** A service the app binds: Robolectric lists its bind intents among the started ones. */
        <T extends Service> T bindable(Class<T> type) {
            T service = service(type);
            ComponentName name = new ComponentName(AndromoApplication.getInstance(), type);
            shadowOf(AndromoApplication.getInstance()).setComponentNameAndServiceForBindService(name,
                    service.onBind(new Intent().setComponent(name)));
            bound.add(type.getName());
            return service;
        }

        private final java.util.Set<String> bound = new java.util.HashSet<>();

        void startRequested() {
            Intent intent;
            while ((intent = shadowOf(AndromoApplication.getInstance()).getNextStartedService()) != null) {
                if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) continue;
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /** Runs started services and the main looper until the condition holds. */
        void until(BooleanSupplier condition) throws InterruptedException {
            idleUntil(() -> {
                startRequested();
                return condition.getAsBoolean();
            });
        }
    }

    /**
     * Collects the local broadcasts of the given actions, in order (delivered on the main looper).
     * The LocalBroadcastManager is made anew first: its static instance would otherwise keep the
     * receivers of the services of earlier tests.
     */
    static List<Intent> collect(String... actions) {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AndromoApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        synchronized (intents) {
            for (Intent intent : intents) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** An HTTP server on 127.0.0.1 that the test starts; requests counts what it was asked. */
    static final class Server {
        final HttpServer http;
        final AtomicInteger requests = new AtomicInteger();

        Server(HttpHandler handler) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                handler.handle(exchange);
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /** Answers every request with the body and content type. */
        static HttpHandler serving(byte[] body, String contentType) {
            return exchange -> {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            };
        }
    }

    /** Answers with 4 MiB, of which it sends the first bytes, then the rest once released. */
    static HttpHandler stalling(int first, CountDownLatch release) {
        return exchange -> {
            exchange.sendResponseHeaders(200, 4 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[first]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4 * 1024 * 1024 - first]);
            } catch (Exception e) {
                // the client went away
            }
        };
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** The host's MediaStore, which the app holds none of: image rows keyed by their _data path. */
    static final class MediaStoreProvider extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        static MediaStoreProvider register() {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            int id = paths.indexOf(args[0]);
            if (id >= 0) cursor.addRow(new Object[] {id + 1});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
