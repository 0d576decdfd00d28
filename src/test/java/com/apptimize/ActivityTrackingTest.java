/*
 * Exercises ActivityTracker under Robolectric against a real activity whose content is a
 * LinearLayout holding one TextView. setUp builds the tracker, takes the activity through resume
 * to visible, and idles the main looper so posted work has run before each test. Descriptions are
 * read through getViewsJson inside the main-thread helper. Trees for the window, pages and objects
 * are checked, along with the refusal rules, the refresh triggers, unbinding and the
 * explicit-enable filter.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {
    private final MainThreadHelper mainThread = new MainThreadHelper();
    private final DataSource dataSource = new DataSource();
    private ActivityTracker tracker;
    private ActivityController<Activity> controller;
    private Activity activity;
    private LinearLayout content;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The final false leaves the explicit-enable filter off, unlike the tracker built in
        // filterDescribesOnlyExplicitlyEnabledActivities.
        tracker = new ActivityTracker(app.getClassLoader(), new ApplicationRegistry(app), dataSource, new Config(),
                new BindingQueue(), mainThread, new ResourceProvider(app), false);
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        content = new LinearLayout(activity);
        content.addView(new TextView(activity));
        // The content is set before start and resume, so the view tree is in place when the
        // activity starts.
        activity.setContentView(content);
        controller.start().resume().visible();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray viewsJson(Activity of) throws Exception {
        return viewsJson(tracker, mainThread, of);
    }

    private static JSONArray viewsJson(final ActivityTracker from, MainThreadHelper helper, final Activity of) throws Exception {
        // The reference carries either the JSON array or the exception thrown inside run, and the
        // exception is rethrown here to the caller.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        helper.runGuarded(new Counter() {
            @Override
            public void run() {
                try {
                    result.set(from.getViewsJson(of));
                } catch (Exception e) {
                    result.set(e);
                }
            }
        });
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        return (JSONArray) result.get();
    }

    @Test
    public void describesTheResumedActivityWithTheRegisteredHandlers() throws Exception {
        JSONArray views = viewsJson(activity);
        // One root is described for the resumed activity: its window.
        assertEquals(1, views.length());
        // The hidden keys are blank, so the description of the window's root view keeps its
        // attribute tags: one per handler that applies to a FrameLayout.
        JSONArray tags = views.getJSONObject(0).getJSONArray("");
        assertEquals(7, tags.length());
        // The handlers are ids, alpha, enabled, visibility, background, id name and description.
        assertNotNull(tracker.bindingManager.getNodeFactory().getNode(content));
        assertTrue(content.getChildAt(0).getId() != View.NO_ID);
    }

    @Test
    public void refusesTheWrongThreadAndActivity() throws Exception {
        final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        // getViewsJson is called from a plain thread and must throw IllegalStateException; the
        // throwable is captured because an assertion failing in another thread would not fail the
        // test.
        Thread other = new Thread() {
            @Override
            public void run() {
                try {
                    tracker.getViewsJson(activity);
                } catch (Throwable t) {
                    thrown.set(t);
                }
            }
        };
        other.start();
        other.join();
        assertTrue(thrown.get() instanceof IllegalStateException);

        // An activity that is only created, never resumed, is refused even on the main thread.
        Activity paused = Robolectric.buildActivity(Activity.class).create().get();
        try {
            viewsJson(paused);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void tracksPagesAndObjectsUntilTheyAreRemoved() throws Exception {
        Object page = new Object();
        FrameLayout pageView = new FrameLayout(activity);
        content.addView(pageView);
        ListenerHub hub = tracker.bindingManager.getListenerHub();
        // Page and object bindings go through the listener hub, and both views are also added to
        // the content.
        hub.onPageShown(page, pageView);
        Object item = new Object();
        TextView itemView = new TextView(activity);
        content.addView(itemView);
        hub.onObjectBound(item, itemView, 5);
        idle();
        assertEquals(Collections.singletonList(page), tracker.getPageObjects());
        // The object adds a tracker but not a described root, so the description counts two roots,
        // the window and the page, while getAllTrackers counts three.
        assertEquals(2, viewsJson(activity).length());
        assertEquals(3, tracker.getAllTrackers().size());

        hub.onPageRemoved(page);
        hub.onObjectRemoved(item);
        idle();
        assertTrue(tracker.getPageObjects().isEmpty());
        // Removing the page and the object brings the description back to the window alone.
        assertEquals(1, viewsJson(activity).length());
    }

    @Test
    public void refreshesTheTreesOnLayoutAndScroll() throws Exception {
        NodeFactory nodes = tracker.bindingManager.getNodeFactory();
        TextView added = new TextView(activity);
        content.addView(added);
        // A view added after tracking has no node until a global layout is dispatched and the
        // looper idles.
        assertNull(nodes.getNode(added));
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertNotNull(nodes.getNode(added));

        // A gone view is not tracked; it shows without a layout pass, so only the scroll refreshes.
        TextView scrolled = new TextView(activity);
        scrolled.setVisibility(View.GONE);
        content.addView(scrolled);
        idle();
        scrolled.setTransitionVisibility(View.VISIBLE);
        assertNull(nodes.getNode(scrolled));
        // The scroll dispatch is looked up as a declared method and made accessible before being
        // invoked on the content's observer.
        Method scroll = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scroll.setAccessible(true);
        scroll.invoke(content.getViewTreeObserver());
        idle();
        assertNotNull(nodes.getNode(scrolled));
    }

    @Test
    public void pausingTheActivityUnbindsItsHandlers() {
        // The resumed activity is bound exactly once; pausing and idling empties the bound set.
        assertEquals(1, tracker.bindingQueue.getBound().size());
        controller.pause();
        idle();
        assertTrue(tracker.bindingQueue.getBound().isEmpty());
    }

    /**
     * The annotation is what the filtering tracker looks for before tracking an activity.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends Activity {
    }

    @Test
    public void filterDescribesOnlyExplicitlyEnabledActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainThreadHelper helper = new MainThreadHelper();
        // The last argument true turns the filter on, and no data source is given.
        ActivityTracker filtered = new ActivityTracker(app.getClassLoader(), new ApplicationRegistry(app), null,
                new Config(), new BindingQueue(), helper, new ResourceProvider(app), true);
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        idle();
        // A plain activity is neither described nor bound when the filter is on.
        assertEquals(0, viewsJson(filtered, helper, plain.get()).length());
        assertTrue(filtered.bindingQueue.getBound().isEmpty());
        plain.pause();
        Activity enabled = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        idle();
        // The annotated activity is both described and bound.
        assertEquals(1, viewsJson(filtered, helper, enabled).length());
        assertEquals(1, filtered.bindingQueue.getBound().size());
    }

    @Test
    public void sharesOneTrackerWithItsDataSource() {
        SharedTracker shared = tracker.getSharedTracker();
        // Repeated calls return the same instance, and the data source given to the constructor
        // holds that same tracker.
        assertSame(shared, tracker.getSharedTracker());
        assertSame(shared, dataSource.getTracker());
    }
}
