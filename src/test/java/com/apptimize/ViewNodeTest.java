/*
 * Tests how NodeFactory applies matching rules to a view tree. Each Match pairs a path of Child
 * patterns with property values, messages and records, and the most specific match sets its values
 * on the views. Messages and record events go to the sent list through the factory's callback. The
 * main looper is idled so work posted to the UI thread completes, and hooked calls reach the view,
 * setter and dialog listeners through DebugFlags.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewNodeTest {
	/**
	 * Collects every event the factory sends, in order.
	 */
	private final List<JSONObject> sent = new ArrayList<JSONObject>();
	private final UiThreadDispatcher dispatcher = new UiThreadDispatcher();
	private Activity activity;
	private LinearLayout layout;
	private TextView text;
	private Button button;
	private NodeFactory factory;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new LinearLayout(activity);
		text = new TextView(activity);
		button = new Button(activity);
		text.setText("App");
		button.setText("Go");
		layout.addView(text);
		layout.addView(button);
		activity.setContentView(layout);
		factory = new NodeFactory(dispatcher, new SelectorEngine(), sent::add);
	}

	/**
	 * Builds a Child from alternating key and value arguments; an odd count fails on the missing
	 * value.
	 */
	private static Child pattern(Object... entries) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < entries.length; i += 2) {
			map.put((String) entries[i], entries[i + 1]);
		}
		return new Child(map);
	}

	/**
	 * Each rule sets the text property; the path runs from the root layout downward.
	 */
	private static Match rule(String textValue, List<RuleMessage> messages, List<BaseRecord> records, Child... path) {
		return new Match(Arrays.asList(path), Collections.<String, Object>singletonMap("text", textValue), messages, records);
	}

	/**
	 * Installs the rules and builds the root node for the layout with an empty starting path, then
	 * idles the main looper so the posted updates are applied before the assertions.
	 */
	private ViewNode tree(Match... rules) {
		factory.setRules(new Payload(Arrays.asList(rules), 1));
		ViewNode root = factory.createRoot(layout, new ArrayList<Child>());
		shadowOf(Looper.getMainLooper()).idle();
		return root;
	}

	@Test
	public void treeAppliesValuesSendsEventsAndDescribesItself() throws Throwable {
		JSONObject shown = new JSONObject().put("event", "shown");
		JSONObject record = new JSONObject().put("type", "").put("event", new JSONObject().put("event", "goal"));
		// The path is the root LinearLayout, then its child at position 0, the TextView; the
		// button at position 1 is untouched.
		final ViewNode root = tree(rule("Hello", Collections.singletonList(new RuleMessage(shown)),
				Collections.singletonList(new BaseRecord(record)),
				pattern(PropertyFactory.CLASS, LinearLayout.class.getName()), pattern(PropertyFactory.POSITION, 0)));

		assertEquals("Hello", text.getText().toString());
		assertEquals("Go", button.getText().toString());
		// The shown message is sent once, when the rule applies.
		assertEquals(Collections.singletonList(shown), sent);

		// described on the UI thread; the hidden keys are blank, so each put lands on "" and the
		// view's attribute tags (alpha, visibility, enabled) are what stays
		final JSONObject[] json = new JSONObject[1];
		// toJson runs through the dispatcher's guarded run.
		dispatcher.runGuarded(new Counter() {
			@Override
			public void run() {
				try {
					json[0] = root.toJson();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(1, json[0].length());
		assertEquals(3, json[0].getJSONArray("").length());

		// a click handed to the hooked View.performClick fires the start events, a detach the end events
		Method click = View.class.getMethod("performClick");
		// Registers the listener on performClick, so calls made through DebugFlags.call reach it.
		DebugFlags.register(click, new ViewClickListener(new ViewHooks(factory)));
		DebugFlags.call(click, text);
		layout.removeView(text);
		JSONObject goal = record.getJSONObject("event");
		// After the earlier shown event, the click and the removal each send the record's goal
		// event.
		assertEquals(Arrays.asList(shown, goal, goal), sent);
	}

	@Test
	public void setterCallOnWatchedViewRestoresTheOverride() throws Throwable {
		// An empty pattern matches any root.
		tree(rule("Hello", Collections.<RuleMessage>emptyList(), Collections.<BaseRecord>emptyList(),
				pattern(), pattern(PropertyFactory.POSITION, 0)));
		final List<EventType> reported = new ArrayList<EventType>();
		LifecycleHost host = new LifecycleHost(new ErrorReporter() {
			@Override
			public void report(EventType type, Object payload) {
				reported.add(type);
			}
		}, new Storage(), null);

		// the hidden class and method names are blank: nothing is found, which is reported
		ViewTracker tracker = new ViewTracker(new SdkSettings(dispatcher), getClass().getClassLoader(), host);
		tracker.watchView(text);
		new WindowHooks(dispatcher, host);
		// One missing class, then two hook failures, in that order.
		assertEquals(Arrays.asList(EventType.CLASS_NOT_FOUND, EventType.HOOK_FAILURE, EventType.HOOK_FAILURE), reported);

		tracker.addListener(factory);
		DebugFlags.addListenerToMethods(TextView.class, "setText", new ViewMethodHook(tracker));
		// The app's setText takes effect at once, and the override is put back once the looper
		// runs.
		DebugFlags.call(TextView.class.getMethod("setText", CharSequence.class), text, "Changed by app");
		assertEquals("Changed by app", text.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hello", text.getText().toString());
	}

	@Test
	public void hookedDialogCallsReachWindowListeners() throws Throwable {
		LifecycleHost host = new LifecycleHost(new ErrorReporter(), new Storage(), null);
		WindowHooks windows = new WindowHooks(dispatcher, host);
		final List<String> seen = new ArrayList<String>();
		windows.register(new HookListener() {
			@Override
			public void onWindowShown(Object window) {
				seen.add("shown " + window.getClass().getSimpleName());
			}

			@Override
			public void onWindowDismissed(Object window) {
				seen.add("dismissed " + window.getClass().getSimpleName());
			}
		});
		Method show = Dialog.class.getDeclaredMethod("show");
		Method dismiss = Dialog.class.getDeclaredMethod("dismiss");
		// Wraps show and dismiss, so DebugFlags.call both runs the real method and notifies the
		// window listeners.
		DebugFlags.register(show, new DialogShowHook(windows));
		DebugFlags.register(dismiss, new DialogDismissHook(windows));
		Dialog dialog = new Dialog(activity);
		DebugFlags.call(show, dialog);
		assertTrue(dialog.isShowing());
		DebugFlags.call(dismiss, dialog);
		assertEquals(Arrays.asList("shown Dialog", "dismissed Dialog"), seen);
	}

	@Test
	public void mostSpecificMatchingRuleWinsAndOtherPathsAreDropped() {
		String layoutClass = LinearLayout.class.getName();
		List<RuleMessage> none = Collections.emptyList();
		List<BaseRecord> noRecords = Collections.emptyList();
		// Specific matches the root class and the TextView at position 0, and General matches any
		// root at position 0 but is less specific. The other two don't fit this tree: one needs a
		// FrameLayout root, the other a path one level below the layout's children.
		tree(rule("Specific", none, noRecords, pattern(PropertyFactory.CLASS, layoutClass),
						pattern(PropertyFactory.CLASS, TextView.class.getName(), PropertyFactory.POSITION, 0)),
				rule("General", none, noRecords, pattern(), pattern(PropertyFactory.POSITION, 0)),
				rule("Wrong root", none, noRecords, pattern(PropertyFactory.CLASS, "android.widget.FrameLayout"),
						pattern(PropertyFactory.POSITION, 1)),
				rule("Too deep", none, noRecords, pattern(), pattern(PropertyFactory.POSITION, 1), pattern()));
		assertEquals("Specific", text.getText().toString());
		// No rule reaches the button, so it keeps its own text.
		assertEquals("Go", button.getText().toString());
	}
}
