/*
 * Stands in for the device parts that Robolectric lacks, so the tests can drive the app's screens
 * and services as a phone would. The constructor clears the app's static state, makes the audio
 * and cache services once and registers their binders; runServices then takes each intent the app
 * starts and hands it to a service, letting the main looper run between intents. open, rotate and
 * back drive the one activity controller kept in screen, so rotate and back need an earlier open.
 * waitFor reaches the newest Host through the static current, so a Host must be built first. The
 * static helpers read views and menus without any Host state.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a phone does and Robolectric does not: runs the app's real services, hands
 * them the intents the app starts, registers their real binders, and gives the media player the
 * length of each track.
 */
final class Host {

    /**
     * Every media source reports this length, 180000 ms or 3 minutes, which is why a playing track
     * shows "3:00".
     */
    static final int TRACK_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * One live instance per plain Service class, so started intents reach the same object whose
     * binder was registered; it is seeded with the audio and cache services.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Set at the end of the constructor, so it always points to the most recently built Host;
     * waitFor relies on it.
     */
    private static Host current;
    /**
     * Null until open runs; rotate and back dereference it.
     */
    private ActivityController<? extends Activity> screen;

    /** A new process: the app's static state is new, its files stay. */
    Host() {
        // The broadcast manager singleton would otherwise keep the previous test's application and
        // receivers, so it is dropped along with the services' static caches.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "lastLoaded", null);
        // Each playlist manager keeps its list in a static field; clearing them makes the next
        // read start from files or resources, as after a process restart.
        for (Class<?> manager : new Class<?>[] { Audio301480_PlaylistManager.class, Audio305313_PlaylistManager.class,
                Audio306114_PlaylistManager.class, Audio306120_PlaylistManager.class, Audio306123_PlaylistManager.class,
                Audio306127_PlaylistManager.class, Audio362838_PlaylistManager.class }) {
            ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second argument of MediaInfo is the preparation delay, so every prepare completes at
        // once with a length of TRACK_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class, audioService);
        services.put(AudioCacheService.class, cacheService);
        // The registered intent must equal the one the app passes to bindService, action included,
        // or the bind gets no binder.
        bind(new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.START", null, app, AudioService.class),
                audioService);
        bind(new Intent(app, AudioCacheService.class), cacheService);
        current = this;
    }

    /** Registers the real binder the service gives for the app's bind intent. */
    private void bind(Intent intent, Service service) {
        // The binder comes from the service's own onBind, so calls through it reach the same
        // instance stored in services.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Hands each started intent to its service, and lets the main thread run, until none is left. */
    void runServices() throws Exception {
        // Drains main-thread work first, so intents started from posted callbacks are queued
        // before the loop reads them.
        idle();
        // The looper idles after every intent, so work a service posts runs, and may start further
        // intents, before the next one is taken; the loop ends only when no started intent is
        // left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                continue; // the intent of a bind
            }
            // An IntentService gets a new instance per intent; its protected onHandleIntent is run
            // by reflection on the test thread, and it is destroyed at once, so nothing it holds
            // carries over to the next intent.
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = (Service) Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                // Any other service is reused from the map, or built and created once on first
                // use.
                Service service = services.computeIfAbsent(type,
                        t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Lets the main thread, the services and the background tasks run until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms of real time for at most 10000 ms; the real sleep gives background
        // threads time to progress, and services are drained on each pass before the condition is
        // checked, so a condition already true still runs services once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            current.runServices();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Reached only after the whole 10 s have passed without the condition holding.
        throw new AssertionError("timed out");
    }

    /** Opens the screen at the home screen's row, as a tap does, and lets its services run. */
    <T extends Activity> T open(int row, Class<T> type) throws Exception {
        return open(row, type, -1);
    }

    /** Opens the screen as open does, with the track that the launch asks it to play (-1 for none). */
    <T extends Activity> T open(int row, Class<T> type, int autoPlayTrack) throws Exception {
        // A new home screen each time; the screen it starts is taken from it, not from the
        // application.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Relies on the list being the first child of the content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The row number serves as both position and id; no row view is passed.
        list.performItemClick(null, row, row);
        // The intent the home screen started is reused with the extra added; -1 asks for no track.
        screen = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()
                .putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        runServices();
        return type.cast(screen.get());
    }

    /**
     * Turns the phone: the open screen is made again from its saved state, and its services run.
     * Robolectric's showDialog keeps no managed dialog in that state, so the ones that showed are
     * made and prepared again here, as the phone does when it restores them.
     */
    Activity rotate() throws Exception {
        // Only dialog ids 0 to 9 are checked; a managed dialog with any other id is not brought
        // back.
        List<Integer> showing = new ArrayList<>();
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(screen.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        // The ids are gathered before recreate, because the old activity and its dialogs are gone
        // afterwards.
        screen.recreate();
        for (int id : showing) {
            // showDialog on the new instance runs its dialog creation and preparation again.
            screen.get().showDialog(id);
        }
        runServices();
        return screen.get();
    }

    /** Goes back from the open screen to the home screen, as the back key does, and lets its services run. */
    void back() throws Exception {
        screen.get().onBackPressed();
        // The screen is torn down in lifecycle order; the home screen built by open is not
        // resumed.
        screen.pause().stop().destroy();
        runServices();
    }

    /**
     * Finds the screen's list by the shared recycler id; it is null when the screen has none.
     */
    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The entry of the row's long-press menu in the given group, as the row builds it. */
    static MenuItem rowMenuItem(RecyclerView recycler, int position, int group) {
        // Building the row's context menu into a fresh builder yields the same entries the long
        // press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(recycler.getContext());
        // The row must already be laid out, otherwise its view holder is null and this throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first entry in the group, so later entries of the same group are never
            // reached.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** The user's answer on the system's "modify system settings" screen. */
    static void setCanWriteSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        // A denied answer is recorded as MODE_IGNORED rather than as a refusal.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Runs only tasks that are due on the main looper now; it neither advances the clock nor
     * drains services.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown in the window, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so nothing under it is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; each view is visited before its children, which gives layout
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
