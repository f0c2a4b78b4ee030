/*
 * Before building MainActivity, start registers the created service with the shadow application,
 * so a bind during setup gets its binder. After setup, start replays one recorded startService
 * intent as a start command and drains the main looper. Tests never block the main thread. They
 * poll with waitFor, which idles the paused main looper between checks, so callbacks posted from
 * worker threads get to run.
 */
package com.draberel.avdownload;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Android would do: creates AVDownloadService, lets MainActivity's
 * bindService and startService reach it, grants the storage permissions and starts MainActivity.
 * Also serves HTTP on 127.0.0.1 for the tests.
 */
public final class AppHost {
    /**
     * Static and reassigned by every start call, so it always holds the service from the most
     * recent start.
     */
    public static AVDownloadService service;

    private AppHost() {
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<AVDownloadService> serviceController = Robolectric.buildService(AVDownloadService.class).create();
        service = serviceController.get();
        ComponentName component = new ComponentName(app, AVDownloadService.class);
        // This has to happen before the activity is built. Otherwise a bind made during setup
        // would find no registered service.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(app, AVDownloadService.class)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric only records startService calls. Just the next recorded intent is delivered,
        // with flags 0 and start id 1, and nothing is delivered when none was recorded.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            serviceController.withIntent(started).startCommand(0, 1);
        }
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, or fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round first idles the main looper, then checks the condition, then sleeps 20 ms.
        // The deadline is tested only after a false result, so a condition that turns true on the
        // last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system choose a free loopback port, which baseUrl reads back. Backlog 0
        // asks for the default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length. So an empty array is sent as a response with no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
