package pl.qualanix.edumatrix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pl.qualanix.edumatrix.messages.ConfirmBoxTwo;
import pl.qualanix.edumatrix.messages.ConfirmBoxYesNo;
import pl.qualanix.edumatrix.messages.MessageBox;
import pl.qualanix.edumatrix.protaction.LoginActivity;

/** Test helper: starts the screens as the app joins them and acts on them as a user would. */
public final class Screens {
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private static Process server = null;
    private static long time = 0;

    public static ActivityController<LoginActivity> login;
    public static ActivityController<MainActivity> board;
    public static Intent boardIntent;

    /** Starts the licence-server stand-in from stubs/ once and points server.url at it. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/LicenceServer.java", String.valueOf(port)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            if (!out.readLine().startsWith("listening"))
                throw new IllegalStateException("stand-in did not start");
            Thread reader = new Thread(() -> out.lines().forEach(requests::add));
            reader.setDaemon(true);
            reader.start();
            System.setProperty("server.url", "http://127.0.0.1:" + port + "/em/");
        }
        requests.clear();
    }

    /** The next request line that the stand-in printed. */
    public static String nextRequest() throws InterruptedException {
        return requests.poll(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, while the view's animations go on. */
    public static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The message of the dialog on screen, or null. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String dialogButton(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which).getText().toString();
    }

    /** Closes the app's dialogs, which it keeps in static fields, before the screens go. */
    public static void closeDialogs() {
        MessageBox.hide();
        ConfirmBoxTwo.hide();
        ConfirmBoxYesNo.hide();
    }

    /** Taps a button of the dialog on screen. */
    public static void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the login screen, then the board screen with the extras the login screen gives. */
    public static void startBoard(int period, String message) {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        boardIntent = new Intent(login.get(), MainActivity.class)
                .putExtra("Email", "pupil@school.test").putExtra("Period", period).putExtra("Message", message);
        login.get().startActivityForResult(boardIntent, 0);
        reopenBoard();
    }

    /** Draws the board screen as a frame would. */
    public static Bitmap draw() {
        MainView view = MainView.getInstance();
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    /** Pauses the board screen, which saves its state, and returns the state file. */
    public static String saveState() throws Exception {
        board.pause();
        String state = Files.readString(stateFile(MainActivity.FILENAME).toPath());
        board.resume();
        return state;
    }

    public static File stateFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** Opens the board screen again, as after a restart, once the last one is gone. */
    public static void reopenBoard() {
        board = Robolectric.buildActivity(MainActivity.class, boardIntent).setup();
        draw();
    }

    /** The brick code at a field of a page in a saved state. */
    public static String field(String state, int page, int x, int y) {
        int at = 2 + page * 202 + 2 + (y * 10 + x) * 2;
        return state.substring(at, at + 2);
    }

    /** Page count, current page and active brick code of a saved state. */
    public static String pages(String state) {
        int count = Integer.parseInt(state.substring(0, 2), 16);
        return count + " " + state.substring(2 + count * 202, 6 + count * 202);
    }

    /** Toolbox scroll and the first set's scroll of a saved state. */
    public static String toolbox(String state) {
        int count = Integer.parseInt(state.substring(0, 2), 16);
        return state.substring(6 + count * 202, 14 + count * 202);
    }

    /** Pixels per design unit (1200 x 1728) on this screen, which is narrower than the design. */
    public static float scale() {
        return (MainView.getInstance().getWidth() + 0.001f) / MainView.WIDTH;
    }

    /** A touch of one or more fingers, each at design units x, y that the view's scale turns into pixels. */
    public static void touch(int action, float... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length / 2];
        for (int i = 0; i < coords.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i] * scale();
            coords[i].y = points[2 * i + 1] * scale();
        }
        MainView.getInstance().dispatchTouchEvent(MotionEvent.obtain(0, time++, action, coords.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    public static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Down at the first point, a move at each next one, up at the last. */
    public static void gesture(float... points) {
        touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2)
            touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    /** A line of points 30 design units apart, as a finger draws it. */
    public static float[] line(float x0, float y0, float x1, float y1) {
        int steps = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / 30);
        float[] points = new float[2 * steps + 2];
        for (int i = 0; i <= steps; i++) {
            points[2 * i] = x0 + (x1 - x0) * i / steps;
            points[2 * i + 1] = y0 + (y1 - y0) * i / steps;
        }
        return points;
    }

    /** Centre of a board field in design units. */
    public static float fieldCentre(int i) {
        return 127 + 105 * i;
    }
}
