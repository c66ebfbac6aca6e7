package com.dalnevik.henrik.boardgames;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric as a phone would: starts the launcher activity, starts the
 * activities it asks for, finishes the ones that finish, and hands results back. Used by the
 * start command and by the tests that go through the app.
 */
public class AppDriver {

    /**
     * Controllers from bottom to top; the last one is the activity in the foreground.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The intent each activity was started with, kept only for activities that had one below them,
     * so a result can go back to that one.
     */
    private final Map<Activity, Intent> startedFor = new HashMap<>();
    /**
     * Compared by reference, so newToast reports each toast object once.
     */
    private CharSequence lastToast;
    /** What the app started outside itself since the last describe. */
    private final List<String> outside = new ArrayList<>();

    public AppDriver() {
        // Robolectric plays an animator to its end at once, moving the clock by its length; with
        // no length the online games' turn clocks keep the time that really passed.
        try {
            // setDurationScale is not public API, so it is reached by reflection; a failure stops
            // the driver instead of letting it run with real durations.
            ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the app from its icon: the manifest's launcher activity, unless the app's screens are still there. */
    public AppDriver launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launching again while activities remain only settles, as when the app is reopened.
        if (stack.isEmpty()) start(launcher);
        settle();
        return this;
    }

    /** Puts these values into the Remote Config console, for the app's next fetch. */
    public AppDriver config(Map<String, String> values) {
        values.forEach((key, value) -> FirebaseRemoteConfig.getInstance().setServerValue(key, Long.parseLong(value)));
        return this;
    }

    /** A new user: the start, a username, and the ads question answered. */
    public AppDriver newUser(String username) {
        launch().tap("btn_new_account").type("edt_username", username).tap("btn_continue");
        // The ads question does not always come up; when it does, button1 accepts it.
        if (dialog() != null) tap("button1");
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            // Only intents with a component get here; settle records the others as started
            // outside.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // CLEAR_TASK destroys every activity, topmost first, before the new one starts.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
            } else if (!stack.isEmpty()) {
                // Without CLEAR_TASK the old top is paused and stopped but kept, so back can
                // return to it.
                stack.get(stack.size() - 1).pause().stop();
            }
            // Read before the add, so this is the activity below the new one.
            Activity caller = top();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            if (caller != null) startedFor.put(controller.get(), intent);
            // setup takes the new activity through create, start and resume.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
    }

    /** Runs what is due, then starts and finishes activities until nothing changes. */
    public AppDriver settle() {
        boolean changed = true;
        while (changed) {
            // Runs every main-looper task that is due now, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Starts asked for through the application come first, then those of the top activity.
            if (next == null && top() != null) next = shadowOf(top()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null) start(next);
                else outside.add(outsideText(next));
                changed = true;
            }
            // Walks from the top down, so removing at i leaves the entries still to visit where
            // they were.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    Activity finished = controller.get();
                    Intent request = startedFor.remove(finished);
                    controller.pause().stop().destroy();
                    // Only when the top finishes does the one below come back and get the result;
                    // an activity finishing lower down just drops out.
                    if (wasTop && !stack.isEmpty()) {
                        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                        if (request != null) {
                            // The finished activity's result code and data go to the one below,
                            // matched by the intent that started it.
                            shadowOf(below.get()).receiveResult(request, shadowOf(finished).getResultCode(),
                                    shadowOf(finished).getResultIntent());
                        }
                        below.start().resume();
                    }
                    changed = true;
                }
            }
        }
        return this;
    }

    /** An intent for another app (a chooser shows what it offers): its action and its text or address. */
    private static String outsideText(Intent intent) {
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser wraps the intent it offers in EXTRA_INTENT, so that one is described instead.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && offered != null) intent = offered;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // A share comes out as its action and text, for example "android.intent.action.SEND
        // hello"; with no text, the data string is used.
        return intent.getAction() + " " + (text != null ? text : intent.getDataString());
    }

    /** Chooses the row of the shown list (a list dialog's, say) whose text is this. */
    public AppDriver pick(String text) {
        List<View> lists = new ArrayList<>();
        collect(root(), AbsListView.class, lists);
        for (View view : lists) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Compared with String.valueOf of the item, so the item's toString must equal the
                // row text.
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    return settle();
                }
            }
        }
        throw new IllegalArgumentException("No row " + text);
    }

    /** Scrolls the list with this id until its row N shows. */
    public AppDriver scroll(String id, int position) {
        View list = find(id);
        if (list instanceof RecyclerView) ((RecyclerView) list).scrollToPosition(position);
        else ((AbsListView) list).setSelection(position);
        // Moves the clock 100 ms so the scroll is carried out before the next step.
        return waitFor(100);
    }

    /** Hands a message with this data to the app's declared messaging service, as the server would. */
    public AppDriver push(Map<String, String> data) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service declared for the messaging event action; if none is declared, resolveService
        // returns null and this throws.
        String service = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // A new service is built for each push and given the message directly.
        Robolectric.buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get()
                .onMessageReceived(new RemoteMessage(data));
        return settle();
    }

    public AppDriver waitFor(long ms) {
        // Moves the clock forward and runs whatever becomes due in that time, then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return settle();
    }

    /** The dialog in front: the last shown that is still showing, if there is one. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (!dialog.isShowing()) continue;
            // A dialog of an activity that is gone went with its window.
            Context context = dialog.getContext();
            // Dialog contexts are often wrappers, so this unwraps down to the activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Only a dialog of the foreground activity counts; one left showing by an activity
            // lower in the stack is skipped.
            if (context == top()) return dialog;
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        // With no dialog and no activity, top() is null and this throws.
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static String idName(View view) {
        try {
            // Ids made at run time have no resource entry; the lookup throws and they count as
            // having no id.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // isShown is false when the view or any parent is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) return;
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static void collect(View view, String id, List<View> found) {
        if (!view.isShown()) return;
        // Parents come before their children, depth first; find's n counts in this order.
        if (id.equals(idName(view))) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The n-th shown view with this id, in the dialog in front or else the activity. */
    public View find(String id, int n) {
        List<View> found = new ArrayList<>();
        collect(root(), id, found);
        // n is 0-based; the message names the index only when it is past the first.
        if (found.size() <= n) throw new IllegalArgumentException("No shown view " + id + (n > 0 ? " #" + n : ""));
        return found.get(n);
    }

    public View find(String id) {
        return find(id, 0);
    }

    public AppDriver tap(String id) {
        return tap(find(id));
    }

    /** A cell of a board grid: row and column of the rows inside the view with this id. */
    public AppDriver tapCell(String id, int row, int col) {
        // The view's children are the rows and each row's children are the cells, so the row comes
        // first.
        return tap(((ViewGroup) ((ViewGroup) find(id)).getChildAt(row)).getChildAt(col));
    }

    public AppDriver tap(View view) {
        // A tap lands on the nearest view that takes clicks, as on a screen.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        if (view.isEnabled()) view.performClick();
        return settle();
    }

    public AppDriver type(String id, String text) {
        ((EditText) find(id)).setText(text);
        return settle();
    }

    public String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    public AppDriver back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // A dialog in front takes back before its activity does.
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        return settle();
    }

    /** A toast shown since the last call, or null. */
    public String newToast() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast == null || toast == lastToast) return null;
        lastToast = toast;
        return toast.toString();
    }

    public void shot(String file) throws IOException {
        View view = root();
        // createBitmap rejects a zero size, so a view not yet laid out gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The value at a database path, as JSON. */
    public String dbGet(String path) {
        // A one-element array, so the anonymous listener can store the value.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The read is delivered on the main looper, so the value is only there after settling; a
        // cancelled read leaves it null.
        settle();
        // A string is quoted, so "null" as text and a missing value read differently.
        if (value[0] instanceof String) return JSONObject.quote((String) value[0]);
        // A missing path reads as "null"; a map such as {bob=Bob} reads as {"bob":"Bob"}.
        return value[0] == null ? "null" : JSONObject.wrap(value[0]).toString();
    }

    public AppDriver dbSet(String path, String json) throws JSONException {
        // setValue takes plain maps, lists and values, not org.json objects, so the parsed JSON is
        // converted first.
        Object value = plain(new JSONTokener(json).nextValue());
        // A JSON null is written as null, which removes the value at the path.
        FirebaseDatabase.getInstance().getReference(path).setValue(value == JSONObject.NULL ? null : value);
        return settle();
    }

    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        return json;
    }

    /** The foreground activity, the dialog in front and every shown view with an id. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
        String toast = newToast();
        if (toast != null) out.append("toast: ").append(toast).append('\n');
        for (String started : outside) out.append("started: ").append(started).append('\n');
        // Cleared here, so the next describe lists only what was started after this one.
        outside.clear();
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            describe(dialog.findViewById(android.R.id.content), out, "  ");
        }
        if (top() != null) describe(top().findViewById(android.R.id.content), out, "");
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown()) return;
        String id = idName(view);
        // Only ids from the app's own package count; framework ids are left out.
        boolean ours = id != null && view.getContext().getPackageName().equals(view.getResources().getResourcePackageName(view.getId()));
        // In a dialog every text counts, so the framework's alert dialogs show too.
        if (ours || (!indent.isEmpty() && view instanceof TextView && ((TextView) view).getText().length() > 0)) {
            // A framework text with no id of ours is listed as "-".
            out.append(indent).append(ours ? id : "-");
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            }
            // A view that is not a text view is labelled by the texts inside it.
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : unnamedTexts(view);
            // Newlines become spaces, so every view keeps to one line.
            if (!text.isEmpty()) out.append(": ").append(text.replace('\n', ' '));
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** The texts inside a group that have no id of their own, such as a button's caption. */
    private static String unnamedTexts(View view) {
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // A child with an id of its own is skipped; it gets a line of its own if it is ours.
            if (!child.isShown() || idName(child) != null) continue;
            String text = child instanceof TextView ? ((TextView) child).getText().toString() : unnamedTexts(child);
            // Captions are joined with " / ", for example "Play / Rules".
            if (!text.isEmpty()) texts.append(texts.length() > 0 ? " / " : "").append(text);
        }
        return texts.toString();
    }
}
