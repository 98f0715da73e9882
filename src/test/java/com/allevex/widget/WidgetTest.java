/*
 * Checks the widget's three states, its list rows, the preference rules behind them, and the React
 * Native reload. It also provides helpers the other tests share. Preferences are stored first;
 * then a widget is placed, or its list rows are drawn from AccountListWidgetService, from those
 * preferences. tap puts drawn rows into the widget's list and clicks a control, after which rows
 * must be drawn again to see the new state.
 */
package com.allevex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.allevex.MainActivity;
import com.allevex.MainApplication;
import com.allevex.R;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * User and accounts in the JSON form the app stores; account ids 1 and 2 have client numbers
     * 77 and 88.
     */
    static final String USER = "{\"email\":\"ana@mail.com\",\"accessToken\":\"token-1\"}";
    static final String ACCOUNTS = "[{\"id\":\"1\",\"client_number\":\"77\",\"address\":\"Calle 1\"},"
            + "{\"id\":\"2\",\"client_number\":\"88\",\"address\":\"Calle 2\"}]";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes before returning, so the next read sees the values; a null argument removes
     * that key.
     */
    static void storeApp(Context context, String user, String accounts) {
        context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putString("@Auth:currentUser", user)
                .putString("@Account::electrodependant", accounts)
                .commit();
    }

    static View placeWidget(Context app) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget gives the provider a new widget id to update, and getViewFor returns the
        // views drawn for that id.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(ClaimWidgetProvider.class, R.layout.layout_widget));
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /** Checks the visibility of the no-session text, the outer header, the no-accounts text and the list. */
    private static void assertWidgetShows(View widget, int noSession, int header, int noAccounts, int list) {
        assertEquals(noSession, visibility(widget, R.id.widget_no_session_text));
        assertEquals(header, visibility(widget, R.id.widget_list_header));
        assertEquals(noAccounts, visibility(widget, R.id.widget_no_accounts_text));
        assertEquals(list, visibility(widget, R.id.widget_list));
    }

    @Test
    public void widgetShowsEachState() {
        // With nothing stored, only the no-session text shows. A user without accounts shows the
        // header and the no-accounts text. With accounts, only the list shows.
        assertWidgetShows(placeWidget(app), View.VISIBLE, View.GONE, View.GONE, View.GONE);
        storeApp(app, USER, null);
        assertWidgetShows(placeWidget(app), View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        storeApp(app, USER, ACCOUNTS);
        assertWidgetShows(placeWidget(app), View.GONE, View.GONE, View.GONE, View.VISIBLE);
    }

    @Test
    public void noSessionTextOpensTheApp() {
        // The click must start MainActivity, and the activity must come up without finishing.
        placeWidget(app).findViewById(R.id.widget_no_session_text).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
    }

    /** Binds the list as the launcher does and draws its rows. */
    static View[] listRows(Context context) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(AccountListWidgetService.class)
                .onGetViewFactory(new Intent(context, AccountListWidgetService.class));
        // Loads the data before counting, as a host does before asking for rows.
        factory.onDataSetChanged();
        View[] rows = new View[factory.getCount()];
        for (int i = 0; i < rows.length; i++) {
            RemoteViews row = factory.getViewAt(i);
            // Marks the row as a list child so that its fill-in click intents are wired when the
            // row is applied.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows[i] = row.apply(context, new FrameLayout(context));
        }
        return rows;
    }

    /** Shows the rows in the widget's list, as the launcher does, and taps a row's control. */
    static void tap(View widget, View[] rows, int row, int controlId) {
        ListView list = widget.findViewById(R.id.widget_list);
        // The adapter hands back the drawn rows themselves, so the click lands on views that
        // belong to the widget's list.
        list.setAdapter(new ArrayAdapter<View>(widget.getContext(), 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows[position];
            }
        });
        // Laying out a tall list makes every row a child of the list, which a fill-in click needs
        // in order to find the list's click template.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        rows[row].findViewById(controlId).performClick();
        // Runs main-thread work queued by the click before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsHeaderThenOneRowPerAccount() {
        storeApp(app, USER, ACCOUNTS);
        UserDataSource.setSupplyAccountClaimStatus(app, "2", ClaimStatus.PENDING_CONFIRMATION);
        View[] rows = listRows(app);
        // The header plus one row per account: 1 + 2 = 3.
        assertEquals(3, rows.length);
        assertEquals(app.getString(R.string.widget_header), ((TextView) rows[0]).getText().toString());
        assertEquals("Calle 1", text(rows[1], R.id.widget_item_address));
        // The account line is the template filled with client number 77.
        assertEquals(app.getString(R.string.widget_item_account_number_template, "77"), text(rows[1], R.id.widget_item_account));
        assertEquals(View.VISIBLE, visibility(rows[1], R.id.widget_item_generate_claim));
        assertEquals(View.GONE, visibility(rows[1], R.id.widget_item_confirm_claim));
        assertEquals(View.GONE, visibility(rows[1], R.id.widget_item_ongoing_claim));
        assertEquals("Calle 2", text(rows[2], R.id.widget_item_address));
        // Account 2 is PENDING_CONFIRMATION, so its claim button is hidden and the confirm control
        // shows.
        assertEquals(View.GONE, visibility(rows[2], R.id.widget_item_generate_claim));
        assertEquals(View.VISIBLE, visibility(rows[2], R.id.widget_item_confirm_claim));
    }

    @Test
    public void userDataSourceRules() {
        // One malformed account empties the whole list; any stored entry counts as a session.
        storeApp(app, null, "[{\"id\":\"1\",\"client_number\":\"77\",\"address\":\"Calle 1\"},{\"id\":\"2\"}]");
        // The second entry lacks client_number and address, and the whole list comes back empty,
        // not just without that entry.
        assertTrue(UserDataSource.getElectroDependantAccounts(app).isEmpty());
        // Only accounts are stored, and hasSession is still true.
        assertTrue(UserDataSource.hasSession(app));

        // Statuses are kept per account; AVAILABLE removes the account's entry.
        UserDataSource.setSupplyAccountClaimStatus(app, "1", ClaimStatus.ONGOING);
        UserDataSource.setSupplyAccountClaimStatus(app, "2", ClaimStatus.PENDING_CONFIRMATION);
        UserDataSource.setSupplyAccountClaimStatus(app, "1", ClaimStatus.AVAILABLE);
        assertEquals(ClaimStatus.AVAILABLE, UserDataSource.getSupplyAccountClaimStatus(app, "1"));
        assertEquals(ClaimStatus.PENDING_CONFIRMATION, UserDataSource.getSupplyAccountClaimStatus(app, "2"));
        // Statuses are kept as one JSON object in the widget's own preferences file, keyed by
        // account id and holding enum names; account 1 is gone after AVAILABLE.
        assertEquals("{\"2\":\"PENDING_CONFIRMATION\"}", app.getSharedPreferences("widget_shared_preferences",
                Context.MODE_PRIVATE).getString("claim_status", null));
    }

    /** Does React Native's part: MainApplication's packages, module "ClaimWidget", reload(). */
    static void reloadFromJavaScript(Application app) throws Exception {
        // getPackages is protected, so it is reached by reflection and invoked on
        // MainApplication's host.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        for (Object reactPackage : (List<?>) getPackages.invoke(((MainApplication) app).getReactNativeHost())) {
            for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(reactContext)) {
                if (module.getName().equals("ClaimWidget")) {
                    // Invokes reload by name on each module named ClaimWidget.
                    module.getClass().getMethod("reload").invoke(module);
                }
            }
        }
        // Runs work that reload posted to the main thread before the caller checks the widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void javaScriptReloadRedrawsTheWidgets() throws Exception {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created while nothing is stored, so only the reload can move it to the
        // no-accounts state.
        int widgetId = manager.createWidget(ClaimWidgetProvider.class, R.layout.layout_widget);
        storeApp(app, USER, null);

        reloadFromJavaScript(app);
        assertEquals(View.VISIBLE, visibility(manager.getViewFor(widgetId), R.id.widget_no_accounts_text));
    }
}
