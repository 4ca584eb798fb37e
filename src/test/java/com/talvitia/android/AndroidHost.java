/*
 * Drives the app under Robolectric the way a device would. start and run call step repeatedly, and
 * each step does one thing: it runs a started service through one ServiceController per class,
 * pushes a started activity onto a controller stack, pops a finishing activity and hands its
 * result to the one below, or calls the renderer of a new GLSurfaceView with gpu. When no step
 * applies, run advances the main looper by 100 ms. Tests set gpu, viewWidth and viewHeight before
 * start, because handGpu reads them once for each surface.
 */
package com.talvitia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvitia.android.mfts.R;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.Gpu;

// Does Android's part that Robolectric leaves out, so that the app runs as on a device: it starts
// the activities that the app starts and delivers each result, runs the services that the app
// starts, and hands each GLSurfaceView's renderer the GPU stand-in. It prints each step.
class AndroidHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from an extension list and a vendor name. Tests replace it before start to change what
     * handGpu passes to the renderer.
     */
    GL10 gpu = Gpu.create("GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_compression_s3tc", "NVIDIA Corporation");
    /**
     * Passed to onSurfaceChanged. DownloadTest lowers viewHeight to 480 to get a short screen.
     */
    int viewWidth = 1280;
    int viewHeight = 720;

    /**
     * The top activity is the head of the deque, because push and peek both work at the front.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * -1 marks an activity started without a request code, so finishTop delivers no result for it.
     */
    private final Map<ActivityController<?>, Integer> requestCodes = new HashMap<>();
    /**
     * One controller per service class, so later intents reach the service that was already
     * created instead of a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised before each startCommand, so every start gets a new id.
     */
    private int startId = 0;
    /**
     * The last text printed by showScreen; a line is printed only when the text changes.
     */
    private String screen = "";

    AndroidHost()
    {
        ShadowLog.stream = System.out;
        // N3vDownloadService is used only through static calls, so its jobs are cancelled before
        // this host starts anything.
        N3vDownloadService.cancelDownloads();
    }

    Activity top()
    {
        // Null when the stack is empty; callers check for it before looking up any view.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    ActivityController<? extends Activity> controller()
    {
        return stack.peek();
    }

    // Starts the app from 'intent' and runs it until the top activity meets 'until', or nothing moves.
    Activity start(Intent intent, Predicate<Activity> until)
    {
        // Passes -1 because the first activity has no parent to return a result to.
        startActivity(intent, -1);
        return run(until);
    }

    // Runs the app until the top activity meets 'until', or nothing moves.
    Activity run(Predicate<Activity> until)
    {
        // A wall-clock limit of 60 s, in case the app keeps producing steps.
        long end = System.currentTimeMillis() + 60000;
        // The loop ends after 20 idle passes in a row (20 × 100 ms, about 2 s of looper time), at
        // the time limit, or once 'until' holds. With a null 'until', only the first two can end
        // it.
        for (int quiet = 0; quiet < 20 && System.currentTimeMillis() < end && !(until != null && until.test(top())); )
        {
            if (step())
            {
                // Any action resets the idle count, so a long chain of starts does not end the run
                // early.
                quiet = 0;
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                // The looper clock is simulated, so this short real pause gives other threads,
                // such as transfers from the server, time to progress.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            // Idle passes are not counted while the download screen is on top, since it waits on
            // real transfers. There only 'until' or the 60 s limit ends the run.
            if (!(top() instanceof N3vDownloadActivity))
                quiet++;
        }
        return top();
    }

    /**
     * Tries the actions in a fixed order: a started service, then a started activity, then a
     * finishing top activity, then a new GL surface. Returns false only when none of them applied.
     */
    private boolean step()
    {
        showScreen();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null)
        {
            runService(service);
            return true;
        }
        // Read from the current top before startActivity replaces it. If the app asked for a
        // result, the request code goes with the new activity so that finishTop can answer it.
        ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null)
        {
            startActivity(started, forResult != null ? forResult.requestCode : -1);
            return true;
        }
        // An activity that finishes while starting another is removed in startActivity. This
        // branch handles one that only finishes.
        if (top() != null && top().isFinishing())
        {
            finishTop();
            return true;
        }
        // Serving a new GL surface counts as an action; a surface already tagged does not.
        return top() != null && handGpu(top());
    }

    private void startActivity(Intent intent, int requestCode)
    {
        System.out.println("host: start " + intent.getComponent().getClassName() + " " + intent.getExtras());
        // The old top is paused before the new activity is created and stopped only after its
        // setup, so both exist during the switch.
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null)
            below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
        stack.push(controller);
        requestCodes.put(controller, requestCode);
        controller.setup();
        if (below != null)
        {
            below.stop();
            // An activity that finished while starting its successor is destroyed and dropped
            // here, because finishTop only looks at the head.
            if (below.get().isFinishing())
            {
                below.destroy();
                stack.remove(below);
            }
        }
    }

    private void finishTop()
    {
        ActivityController<? extends Activity> child = stack.pop();
        child.pause();
        ActivityController<? extends Activity> parent = stack.peek();
        // Unboxing is safe here: startActivity put every controller on the stack into
        // requestCodes.
        int requestCode = requestCodes.remove(child);
        // Results go only to a parent that asked for one, meaning a request code of 0 or more.
        if (parent != null && requestCode >= 0)
        {
            ShadowActivity result = shadowOf(child.get());
            System.out.println("host: result " + result.getResultCode() + " of " + child.get().getClass().getSimpleName());
            shadowOf(parent.get()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultIntent());
            // The parent may call finish inside onActivityResult. In that case it is popped and
            // destroyed instead of restarted.
            if (parent.get().isFinishing())
            {
                // The child is already popped, so this pop removes the parent.
                stack.pop();
                parent.destroy();
            }
            else
                parent.restart().resume();
        }
        // The child is stopped and destroyed last, after its result has reached the parent.
        child.stop().destroy();
    }

    private void runService(Intent intent)
    {
        System.out.println("host: run service " + intent.getComponent().getShortClassName() + " " + intent.getAction());
        Class<?> cls = classOf(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null)
        {
            controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            services.put(cls, controller);
        }
        // withIntent sets the intent this start sees; startCommand passes flags 0 and the next
        // start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Hands the GPU stand-in to a GLSurfaceView's renderer, once: what the GL thread does on a device.
    private boolean handGpu(Activity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only a GLSurfaceView that is the first child of the content view is found.
        View view = content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
        // The tag marks a surface as served, so each view's renderer gets these callbacks once.
        if (!(view instanceof GLSurfaceView) || view.getTag() != null)
            return false;
        view.setTag(gpu);
        // No GL thread runs here, so the renderer is read from GLSurfaceView's private field.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        System.out.println("host: GL surface " + viewWidth + "x" + viewHeight);
        // Same order as a GL thread: surface created, size changed to viewWidth by viewHeight,
        // then one frame. The EGL config argument is null.
        renderer.onSurfaceCreated(gpu, null);
        renderer.onSurfaceChanged(gpu, viewWidth, viewHeight);
        renderer.onDrawFrame(gpu);
        return true;
    }

    private void showScreen()
    {
        String now = "";
        // Only the two progress texts of the download screen are read. Other activities have
        // neither view and produce an empty screen.
        for (int id : new int[] { R.id.downloadtext, R.id.unpacktext })
        {
            TextView text = top() == null ? null : top().findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE)
                now += text.getText() + " ";
        }
        if (!now.equals(screen))
            System.out.println("host: screen " + now);
        screen = now;
    }

    private static Class<?> classOf(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }
}
