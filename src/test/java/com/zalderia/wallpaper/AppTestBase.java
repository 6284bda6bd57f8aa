package com.zalderia.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zalderia.wallpaper.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * What the tests share: the API server replacement on a port of their own, the app pointed at it,
 * starting screens as the app starts them, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected HttpServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0, dataFile(), new File("stubs/server/files"));
        NetworkUtils.savePreference(app, "api_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File dataFile = new File("stubs/server/data.json");

    /** The server's data file. */
    protected File dataFile() throws Exception {
        return dataFile;
    }

    /** Restarts the server on data of the test's own: the standard data file, changed. */
    protected void useData(java.util.function.Consumer<com.google.gson.JsonObject> change) throws Exception {
        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(
                new String(java.nio.file.Files.readAllBytes(dataFile.toPath()), "UTF-8")).getAsJsonObject();
        change.accept(data);
        dataFile = File.createTempFile("data", ".json");
        java.nio.file.Files.write(dataFile.toPath(), data.toString().getBytes("UTF-8"));
        server.stop(0);
        startServer();
    }

    /** Stores the server's meta_data as the home screen would have. */
    protected void storeMetaData() throws Exception {
        String data = new String(java.nio.file.Files.readAllBytes(dataFile().toPath()), "UTF-8");
        NetworkUtils.savePreference(app, "meta_data", com.google.gson.JsonParser.parseString(data)
                .getAsJsonObject().getAsJsonObject("app").get("meta_data").toString());
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch(Context context) throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Opens the editor as Gallery does and waits for its first background. */
    protected MainActivity openEditor() throws Exception {
        MainActivity editor = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor(() -> shown((android.widget.ImageView) editor.findViewById(com.hd.fashion.nameonpics.nameart.R.id.backImageview)) != null);
        return editor;
    }

    /** Starts the screen that this one started last, as the system would. */
    protected <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /**
     * Hands the result that a finished screen set back to the screen that started it, after the
     * finished one has been destroyed, as the system does.
     */
    protected void returnResult(Activity from, Activity to) {
        if (from.isFinishing() && controllers.containsKey(from)) {
            controllers.remove(from).pause().stop().destroy();
        }
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected void goOnline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** Runs what the main thread has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pass(20);
            Thread.sleep(20);
        }
    }

    /** Taps item i of a horizontal list. */
    protected static void tapItem(View list, int i) {
        ((android.view.ViewGroup) ((android.view.ViewGroup) list).getChildAt(0)).getChildAt(i).performClick();
    }

    /** Item count of a horizontal list. */
    protected static int itemCount(View list) {
        return ((android.view.ViewGroup) ((android.view.ViewGroup) list).getChildAt(0)).getChildCount();
    }

    /** The picture an image view shows, or null. */
    protected static android.graphics.Bitmap shown(android.widget.ImageView view) {
        return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                ? ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The view as drawn. */
    protected static android.graphics.Bitmap render(View view) {
        return NetworkUtils.getBitmapFromView(view);
    }

    /** The bounds of the pixels that are not transparent, or null if there are none. */
    protected static android.graphics.Rect drawnBounds(android.graphics.Bitmap bitmap) {
        android.graphics.Rect bounds = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (android.graphics.Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    if (bounds == null) {
                        bounds = new android.graphics.Rect(x, y, x + 1, y + 1);
                    } else {
                        bounds.union(x, y);
                        bounds.union(x + 1, y + 1);
                    }
                }
            }
        }
        return bounds;
    }

    /** Two fingers on a view: down at a0 and b0, then moved to a1 and b1, then up. */
    protected static void pinch(View view, float ax0, float ay0, float bx0, float by0, float ax1, float ay1, float bx1, float by1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ax0, ay0, 0));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax0, ay0, bx0, by0));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, ax1, ay1, bx1, by1));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax1, ay1, bx1, by1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 48, MotionEvent.ACTION_UP, ax1, ay1, 0));
    }

    private static MotionEvent twoFingers(int action, float ax, float ay, float bx, float by) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = ax;
        a.y = ay;
        b.x = bx;
        b.y = by;
        return MotionEvent.obtain(0, 16, action, 2, properties, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A finger's path on a view: down at the first point, moves through the rest, up at the last. */
    protected static void drag(View view, float... xy) {
        long time = 0;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, time += 16, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, time + 16, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }
}
