/*
 * Shows a map of nearby hotspots with a sliding info panel that describes the current connection
 * and offers login or log off, a speed test, directions, offline saving, place search, sharing and
 * traffic statistics. Camera changes call loadFonSpots, which asks a CartoDBMapManager for the
 * hotspots in the visible region; its callback, loadHotSpots, hands them to FonSpotsMap and then
 * refreshes the panel through setConnInfo. setConnInfo turns the status code from ConnectivityUtis
 * into one of the per-state setters, and each setter also picks a panel height through
 * setInfoHeight. A connect or log-off tap sets shared preferences, mainly
 * FORCE_OVER_PREFERRED_NETWORK and FORCE_DISCONNECT, that FonConnectReceiver reads when connection
 * broadcasts arrive. onCreate must find every view and build the map and panel before onResume
 * registers the receiver and fills in the connection state, and onPause unregisters it again.
 */
package com.torsarix.wifi.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.cm.lib.core.managers.OfflineSaveResult;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.util.DeviceUtils;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.connectivity.ConnectivityUtis;
import com.torsarix.wifi.map.FonSpotsMap;
import com.torsarix.wifi.map.MapManager;
import com.torsarix.wifi.map.PlacesManager;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;
import com.torsarix.wifi.stats.BootBroadcastReceiver;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.MenuAnimation;
import com.torsarix.wifi.util.PieChart;
import com.torsarix.wifi.util.SpeedTester;
import com.torsarix.wifi.util.UIUtils;
import com.torsarix.wifi.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MapActivity extends FragmentActivity implements
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, View.OnTouchListener,
        MapManager.ShowGpsAlertListener {

    private static final String TAG = MapActivity.class.getName();
    /**
     * Minimum camera zoom at which loadFonSpots requests hotspots; at zoom 9.5, for example,
     * nothing is requested. Because it is static, every instance shares it.
     */
    protected static int maxZoomOut = 10;
    /**
     * Created in setUpMapIfNeeded only when the map fragment returns a map, so it stays null when
     * no map could be obtained. It holds the focused marker and the connected marker that the
     * panel logic reads.
     */
    protected FonSpotsMap fonMap;
    /**
     * Its checked state is the connect or log-off choice: doButtonConnect reads the state after
     * the click has toggled it. setConnInfo unchecks it, and only setFonConnectedInfo checks it
     * again.
     */
    protected CheckBox login;
    protected LinearLayout getDirection;
    protected LinearLayout speedTest;
    protected LinearLayout extraInfo;
    protected TextView connectionNameTextView;
    protected TextView connectionDescriptionTextView;
    protected GoogleMap map;
    protected ConnectivityManager connectivityManager;
    protected FonApp ctx;
    protected TextView loginText;
    protected TextView connectionTypeTextView;

    protected TextView headerTitle;
    protected LinearLayout loginContainer;
    protected ViewGroup testResult;
    protected View stats;
    /**
     * Drives the info panel's slide. Its modifierY is set by setInfoHeight, and openInfo slides
     * the panel by that amount.
     */
    protected SlidingPanel slidingPanel;
    protected View speedTestMyFonSpotsSeparator;
    protected View myFonSpotsConnectionStatsSeparator;
    protected ViewGroup mapDownload;
    protected TextView offlineMapText1;
    protected TextView offlineMapText2;
    /**
     * Built inside the first global layout callback in initializeAnimations, so it is null until
     * the first layout pass finishes. The menu button and onBackPressed both rely on it.
     */
    protected MenuAnimation menuAnimation;

    private TextView offlineMapText3;
    private TextView connected_user;
    private RelativeLayout infoHeader;
    private View handler;
    private GestureDetector flingDetector;
    private View connectionInfoSpeedTestSeparator;

    // timer per quando la connessione fallisce e ritorna connect to router
    private long errorTime;
    /**
     * Together with errorTime, makes setConnInfo ignore refreshes for 10 seconds after a forced
     * connection fails, so the failure text stays on screen.
     */
    private boolean connectingError = false;

    /**
     * Created in onCreate, registered in onResume only when Play services are available, and
     * unregistered in onPause.
     */
    private BroadcastReceiver fonConnectReceiver;
    private AutoCompleteTextView search;

    /**
     * Set when the GPS dialog is built and cleared only by its positive button or
     * enableLocationSettings. While it is set, showGpsDialog shows no further GPS dialog.
     */
    private boolean isShowAlert = false;
    /**
     * Same pattern for the Wi-Fi dialog. onCreate checks it so the Wi-Fi prompt is not stacked.
     */
    private boolean isShowWifiAlert = false;

    /**
     * Used for the log-off call. onCreate's background thread makes its own instance for the
     * network refresh.
     */
    private ConnectionManager connectionManager;
    // var used to store total traffic data
    private long totalTraffic;
    // var used to store mobile traffic data
    private long mobileTraffic;
    // var used to store wifi traffic data
    private long wifiTraffic;
    // camera move applied when the panel animation starts
    private CameraUpdate cameraUpdate;
    /**
     * Tells MyAnimationListener.onAnimationStart that cameraUpdate should be applied when the
     * panel starts sliding. It is cleared after use and again in onResume, which drops any pending
     * move.
     */
    private boolean cameraMove = false;
    private View mainContainer;
    private View viewContainer;
    private RelativeLayout testRunningContainer;

    public static final String NOT_ENOUGH_CREDIT_EXTRA = "NOT_ENOUGH_CREDIT_EXTRA";

    /**
     * Does nothing unless the panel is open. When location following is on and the map has a fix,
     * it queues a camera move back to the user, so the map recentres while the panel slides down.
     * It then re-enables map gestures, lets spot loading resume, and clears the focused marker so
     * that onCameraChange loads spots again.
     */
    public void closeInfo() {
        if (infoAbierto) {
            infoAbierto = false;
            Location location = map.getMyLocation();
            if (location != null && fonMapManager.isUpdateLocation()) {
                cameraMove = true;
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            }
            // Closes the panel by calling moveInfo without the offset that openInfo passes.
            slidingPanel.moveInfo();
            testResult.setVisibility(View.GONE);
            UIUtils.setVisibility(testRunningContainer, View.GONE);
            map.getUiSettings().setAllGesturesEnabled(true);
            stopLoadingSpots = false;
            fonMap.setFocusedMarker(null);
        }
    }

    /**
     * A tap on any view other than the checkbox is forwarded through performClick. That toggles
     * the checkbox and calls this method again with the CheckBox itself. Because the toggle has
     * already happened, isChecked being true means the user asked to connect. The checkbox stays
     * disabled until FonConnectReceiver finishes handling a broadcast, or until connectToFon fails
     * at once.
     */
    public void doButtonConnect(View v) {

        if (!(v instanceof CheckBox)) {
            login.performClick();
        } else {
            login.setEnabled(false);
            if (login.isChecked()) {
                loginText.setText(R.string.connecting);
                // Marks a forced attempt. FonConnectReceiver acts on router-connect broadcasts
                // only while this is true. Success, error, onPause and onStop clear it.
                Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", true);
                connectToFon();
            } else {
                // The callback runs without checking success. It marks the status disconnected and
                // sets FORCE_DISCONNECT, so the receiver's disconnect branch refreshes the panel
                // when the broadcast arrives, and then drops the Wi-Fi connection.
                connectionManager.wisprLogoff(getApplicationContext(),
                        new ConnectionManager.LogOffCallback() {
                            @Override
                            public void onLogoffDone(boolean success) {
                                FONStatus.disconnected(getApplicationContext());
                                Utils.savePreference(getApplicationContext(),
                                        "FORCE_DISCONNECT", true);
                                loginText.setText(R.string.disconnecting);
                                wm.disconnect();
                            }
                        });
            }
        }
    }

    /**
     * Opens the offline-save dialog and asks the input method to show the keyboard for whichever
     * view has focus.
     */
    public void doButtonDownloadMap(View v) {

        OfflineMapDialog dialog = new OfflineMapDialog();
        dialog.show(getSupportFragmentManager(), "map");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getCurrentFocus(), 0);

    }
    /**
     * The current location is read once and made final, so both the synchronous path and the
     * nearest-hotspot callback navigate from the same origin. With no focused marker, the nearest
     * hotspot is looked up asynchronously. A failed lookup (success false) does nothing at all.
     */
    public void doButtonGetDirection(View v) {

        final Location currLoc = fonMapManager.getCurrentBestLocation();
        LatLng spot = null;
        if (fonMap.getFocusedMarker() == null) {
            fonMap.getNearestFonSpot(new com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback() {
                @Override
                public void onNearestHotspotObtained(boolean success, Hotspot nearestHotspot) {
                    if (success) {
                        if(nearestHotspot == null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.no_hotspots_in_region), Toast.LENGTH_LONG).show();
                        } else {
                            navigateToHotspot(currLoc, nearestHotspot);
                        }
                    }
                }
            });
        } else {
            spot = fonMap.getFocusedMarker().getPosition();
            if (spot == null) {
                Toast.makeText(this, getString(R.string.select_fonspot),
                        Toast.LENGTH_LONG).show();
            } else {
                navigateToHotspot(currLoc, new Hotspot(spot.latitude, spot.longitude));
            }
        }
    }

    /**
     * Without a location, it only prompts for GPS when fine-location permission is granted;
     * otherwise it returns silently. With a location at 40.4,-3.7 and a spot at 41.3,2.1, the
     * query ends with saddr=40.4,-3.7&daddr=41.3, 2.1.
     */
    private void navigateToHotspot(Location currLoc, Hotspot spot) {
        if (currLoc == null) {
            if(fonMapManager.isFineLocationGranted(this)) {
                showGpsAlert().show();
            }
        } else {
            StringBuffer url = new StringBuffer(
                    "http://maps.google.com/maps?dirflg=w&saddr=");
            url.append(currLoc.getLatitude() + "," + currLoc.getLongitude()
                    + "&daddr=");
            url.append(spot.getLatitude() + ", "
                    + spot.getLongitude());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                    .parse(url.toString()));
            // The intent is pinned to the Maps app's activity. If that activity is missing, the
            // exception is caught and the button does nothing.
            intent.setComponent(new ComponentName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // no maps application available, ignore
            }
        }
    }

    /**
     * Swaps the speed-test button for the result area with a spinning indicator and a "running"
     * label. TestSpeedTask later replaces the label and stops the spinner.
     */
    public void doButtonTest(View view) {
        speedTest.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.VISIBLE);
        testResult.setVisibility(View.VISIBLE);
        testRunning.setVisibility(View.VISIBLE);
        testResultText.setTypeface(mediumItalic, Typeface.NORMAL);
        testResultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        testResultText.setText(R.string.test_running);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        testRunning.startAnimation(rotation);
        // attesa di caricamento risultato
        new TestSpeedTask().execute();
    }

    /**
     * Slides the menu 400 pixels to the left over one second. fillAfter keeps it in the final
     * position. Its visibility is left unchanged.
     */
    public void showMenu(View v) {

        TranslateAnimation anim = new TranslateAnimation(0f, -400f, 0f, 0f);
        anim.setFillAfter(true);
        anim.setDuration(1000);
        menuLayout.startAnimation(anim);
    }

    /**
     * A visible menu is hidden first, and menuAnimation is told it is back in. Only when the menu
     * is not visible does Back fall through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
            menuAnimation.setMenuIn();
        } else
            super.onBackPressed();

    }

    /**
     * Dispatches by view id. Each button id matches at most one of the branches, even though the
     * last test is a separate if. The first branch tries share to an installed app whose name
     * contains "twit" and opens a web intent only when share returns false. The other two always
     * open a web URL with the encoded sharing message.
     */
    public void doButtonSocial(View v) {

        int id = v.getId();
        if (id == R.id.twitter_button) {

            Utils.getKey(ctx, "twitter_url");

            if (!share("twit")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://twitter.com/intent/tweet?source=webclient&text="
						+ Uri.encode(getResources().getString(R.string.sharing_message))));
                startActivity(i);

            }
        } else if (id == R.id.google_button) {
            Utils.getKey(ctx, "google_url");
            String url = "https://plus.google.com/share?url=";

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url + Uri.encode("http://hotspot-share.example")));
            startActivity(i);
        }
        if (id == R.id.facebook_button) {
            String url = "http://m.facebook.com/sharer.php?u=hotspot-share.example";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url + "&" + Uri.encode("p[url]") + "=" + Uri.encode("http://hotspot-share.example")
                    + "&" + Uri.encode("p[description]")
                    + "=" + Uri.encode(getResources().getString(R.string.sharing_message))));
            startActivity(i);
        }

    }

    private void openTwitter() {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("twitter://post?message=test"));
            startActivity(intent);
        } catch (Exception e) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://twitter.com/intent/tweet?source=webclient&text=go"
							+ Uri.encode("test")));
            i.putExtra(Intent.EXTRA_TEXT, "test");
            startActivity(i);

        }
    }

    /**
     * Lists every activity that accepts plain-text ACTION_SEND. It keeps those whose lowercased
     * package or activity name contains nameApp, so nameApp must be lowercase to match. Each match
     * builds an explicit intent carrying the sharing message. The intent started is the one built
     * for the last match in query order. It returns true only when at least one activity matched
     * and was started; false lets the caller fall back.
     */
    protected boolean share(String nameApp) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = getPackageManager()
                .queryIntentActivities(share, 0);
        boolean result = false;
        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
        Log.d(TAG, "------resInfo  " + resInfo);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Log.d(TAG, "------" + info.activityInfo.packageName + " "
                        + info.activityInfo.name);
                if (info.activityInfo.packageName.toLowerCase().contains(
                        nameApp)
                        || info.activityInfo.name.toLowerCase().contains(
                        nameApp)) {
                    ActivityInfo activity = info.activityInfo;

                    ComponentName name = new ComponentName(
                            activity.applicationInfo.packageName, activity.name);
                    targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.addCategory(Intent.CATEGORY_LAUNCHER);
                    targetedShare
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    targetedShare.setComponent(name);
                    targetedShare.putExtra(Intent.EXTRA_TEXT,
                            getResources()
                                    .getString(R.string.sharing_message));
                    targetedShare
                            .setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }

            if (targetedShareIntents.size() != 0) {
                startActivity(targetedShare);
                result = true;

            }

        }
        return result;

    }

    public void doVoidClick(View v) {

    }

    /**
     * The map's current height is stored before toggling, because setInfoHeight computes the panel
     * offset as a fraction of it. infoClicked blocks further toggles until
     * MyAnimationListener.onAnimationEnd clears it, so taps or flings during the slide are
     * ignored.
     */
    public void doInfoPanelClick(View v) {
        slidingPanel.viewHeight = findViewById(R.id.map).getHeight();
        if (!infoClicked) {
            if (!infoAbierto) {
                openInfo();
            } else
                closeInfo();
            infoClicked = true;
        }
    }

    public void doMapsClick(View v) {
        startActivity(new Intent(IntentActionsFactory.getOfflineMapsActivityAction()));
    }

    /**
     * With a null or empty user name or password, it goes to the account screen; otherwise it
     * opens preferences. The credentials are reloaded in every successful onResume.
     */
    public void doMyProfileClick(View v) {
        if (userName == null || password == null || userName.equals("")
                || password.equals(""))
            startActivity(new Intent(IntentActionsFactory.getAccountActivityAction()));
        else
            startActivity(new Intent(IntentActionsFactory.getPreferencesActivityAction()));
    }

    public void doStatsClick(View v) {
        startActivity(new Intent(IntentActionsFactory.getStatsActivityAction()));
    }

    /**
     * Set while a marker's panel opens, so the camera pan in onMarkerClick does not trigger a spot
     * reload. closeInfo clears it.
     */
    protected boolean stopLoadingSpots = false;

    /**
     * True while the info panel is open. setInfoHeight ignores changes while it is true, and
     * MyAnimationListener refreshes the connection info only once it is false again.
     */
    protected boolean infoAbierto = false;
    /**
     * Last status code from ConnectivityUtis. setConnInfo handles 0, 1, 3 and 7, and
     * setFonSpotInfo runs its lookup only for 7. It holds -1 before the first refresh.
     */
    protected int connStatus = -1;
    private LocationManager mLocationManager;
    /**
     * Acts as a gate against overlapping requests. loadFonSpots clears it when a request starts;
     * loadHotSpots, a MapException and onPause set it back to true.
     */
    protected boolean loadedFonSpots = true;

    /**
     * Counts inconclusive router-connect broadcasts during a forced attempt. Broadcasts 1 to 6
     * raise it to 6, and the seventh inconclusive one ends the attempt and resets it to 0.
     */
    int tries = 0;


    /**
     * Every camera move asks for the spots in view, except while a marker is focused or loading is
     * paused for the info panel.
     */
    public void onCameraChange(CameraPosition position) {
        if (!stopLoadingSpots && fonMap.getFocusedMarker() == null) {
            loadFonSpots();
        }

    }

    /**
     * variable used to notify the app needs to be initilized to large screen
     * layout
     */
    protected boolean largeScreen = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is locked before the layout is inflated: landscape for the large-screen
        // layout, portrait otherwise.
        if (largeScreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ctx = (FonApp) getApplication();

        // Must come before every findViewById call below, which would otherwise return null.
        setContentView(R.layout.localize);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Prompts once per activity instance when Wi-Fi is off.
        if (!wm.isWifiEnabled() && !isShowWifiAlert)
            showWifiAlert().show();

        fonConnectReceiver = new FonConnectReceiver();

        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        mapLayout = (LinearLayout) findViewById(R.id.menu);

        menuButton = (Button) findViewById(R.id.menu_button);

        cancelSearch = (Button) findViewById(R.id.search_cancel);
        cancelSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling a search restores the menu button and location following, then
                // animates back to the best known position, if there is one.
                menuButton.setVisibility(View.VISIBLE);
                fonMapManager.setUpdateLocation(true);
                v.setVisibility(View.GONE);
                map.setMyLocationEnabled(true);
                if (fonMapManager.getCurrentBestLocation() != null) {
                    CameraUpdate camupdate = CameraUpdateFactory.newLatLng
                            (new LatLng
                                    (fonMapManager.getCurrentBestLocation().getLatitude()
                                            , fonMapManager.getCurrentBestLocation().getLongitude()));
                    map.animateCamera(camupdate);
                }
                search.setText("");
            }
        });

        display = getWindowManager().getDefaultDisplay();
        connected_user = (TextView) findViewById(R.id.connected_user);
        connectionTypeTextView = (TextView) findViewById(R.id.conn_type);
        connectionDescriptionTextView = (TextView) findViewById(R.id.conn_desc);
        connectionNameTextView = (TextView) findViewById(R.id.conn_name);
        infoPanel = (LinearLayout) findViewById(R.id.info_panel);
        extraInfo = (LinearLayout) findViewById(R.id.extra_info);
        search = (AutoCompleteTextView) findViewById(R.id.search);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {
                Log.d(TAG, "actionId" + actionId);
                // Only the Done action hides the keyboard and consumes the event; every other
                // action falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    return true;

                } else {
                    return false;
                }

            }
        });

        // The keyboard follows the search field's focus: it is shown when the field gains focus
        // and hidden when it loses it.
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }

            }
        });

        // Root view of the map fragment, kept alongside the GoogleMap obtained in
        // setUpMapIfNeeded.
        mapview = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getView();

        speedTest = (LinearLayout) findViewById(R.id.speed_test);
        testResult = (ViewGroup) findViewById(R.id.test_result);
        infoHeader = (RelativeLayout) findViewById(R.id.info_header);
        testRunning = (ImageView) findViewById(R.id.test_running);
        getDirection = (LinearLayout) findViewById(R.id.getdirection);
        login = (CheckBox) findViewById(R.id.login);
        loginText = (TextView) findViewById(R.id.login_text);
        loginContainer = (LinearLayout) findViewById(R.id.login_container);
        testBackground = (ImageView) findViewById(R.id.test_result_background);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        speedTestButton = (Button) findViewById(R.id.speed_test_button);
        getDirectionText = (TextView) findViewById(R.id.getdirection_text);
        testResultText = (TextView) findViewById(R.id.test_result_text);
        speedTestText = (TextView) findViewById(R.id.speed_test_text);

        // Directions stay hidden until set3GConnectedInfo shows them.
        getDirection.setVisibility(View.GONE);

        // The typefaces must be loaded before attachFonts runs further down, which applies them to
        // the panel and menu texts.
        medium = Typeface.createFromAsset(getAssets(),
                "fonts/PFSquareSansPro-Medium.ttf");
        regular = Typeface.createFromAsset(getAssets(),
                "fonts/PFSquareSansPro-Regular.ttf");
        light = Typeface.createFromAsset(getAssets(),
                "fonts/PFSquareSansPro-Light.ttf");
        mediumItalic = Typeface.createFromAsset(getAssets(),
                "fonts/PFSquareSansPro-MedItalic.ttf");
        bold = Typeface.createFromAsset(getAssets(),
                "fonts/PFSquareSansPro-Bold.ttf");

        menuProfile = (TextView) findViewById(R.id.menu_myprofile);
        menuUsage = (TextView) findViewById(R.id.menu_usage);
        menuAccount = (TextView) findViewById(R.id.menu_account);
        menuHelp = (TextView) findViewById(R.id.menu_help);
        menuOffline = (TextView) findViewById(R.id.menu_maps_offile);

        stats = findViewById(R.id.stats_mini);
        statsWifi = (TextView) findViewById(R.id.stats_wifi);
        statsMobile = (TextView) findViewById(R.id.stats_mobile);
        offlineMapText1 = (TextView) findViewById(R.id.map_download_text1);
        offlineMapText2 = (TextView) findViewById(R.id.map_download_text2);
        offlineMapText3 = (TextView) findViewById(R.id.map_download_text3);
        offlineMapText3.setText(R.string.save_for_offline);
        handler = findViewById(R.id.handler);
        mainContainer = findViewById(R.id.main_container);
        viewContainer = findViewById(R.id.map_container);
        geocoder = new Geocoder(this);


        // Touches on the info panel reach onTouch, which feeds this detector.
        // InfoPAnelGestureDetector then turns single taps and vertical flings into
        // doInfoPanelClick.
        flingDetector = new GestureDetector(this,new InfoPAnelGestureDetector());
        infoPanel.setOnTouchListener(this);

        mapDownload = (ViewGroup) findViewById(R.id.map_download);
        connectionInfoSpeedTestSeparator = findViewById(R.id.separator_1);
        speedTestMyFonSpotsSeparator = findViewById(R.id.separator_2);
        myFonSpotsConnectionStatsSeparator = findViewById(R.id.separator_3);

        // Both start hidden; the first setConnInfo decides which of them to show.
        testResult.setVisibility(View.GONE);
        speedTest.setVisibility(View.GONE);

        // Built only after every view it animates has been found. MyAnimationListener links the
        // slide to the pending camera move and to the deferred connection refresh.
        slidingPanel = new SlidingPanel(infoPanel, infoHeader, handler,mainContainer,viewContainer, new MyAnimationListener(this));

        if (largeScreen)
            testRunningContainer.setVisibility(View.GONE);

        // Suggestions come from the places adapter once two characters have been typed.
        search.setAdapter(new PlacesManager.PlacesAutoCompleteAdapter(this,
                android.R.layout.simple_list_item_1));
        search.setThreshold(2);
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            // when click on google place item click enable my location on
            // google map and move to position on clicking item
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The description is kept for RequestPlaceTask to show once the place has been
                // resolved off the main thread from its reference.
                PlacesManager.Place place = (PlacesManager.Place) adapterView
                        .getItemAtPosition(position);
                placeName = place.description;
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                new RequestPlaceTask().execute(place.reference);
            }
        });

        // Must run before startLocation at the end of onCreate, which receives fonMap.
        setUpMapIfNeeded();

        // Makes Maps factory classes such as CameraUpdateFactory usable; later code builds camera
        // updates with them.
        MapsInitializer.initialize(this);

        initializeAnimations();

        // Consumes the touch by returning true, so the button's own click handling never runs, and
        // toggles the sliding menu.
        menuButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int id = v.getId();
                if (id == R.id.menu_button) {
                    menuButton.requestFocus();
                    menuAnimation.toggleSliding();

                }

                return true;
            }
        });

        attachFonts();

        BootBroadcastReceiver.setAlarm(this);

        // Instance used by the log-off path. The background thread below builds a separate one for
        // its own call.
        connectionManager = new ConnectionManager();

        // refresh the managed networks off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionManager connectionManager = new ConnectionManager();
                connectionManager.updateManagedNetworks(MapActivity.this);
            }
        }).start();

        // Starting after the isPostMarshmallow check, the network configuration is downloaded and
        // applied asynchronously.
        if(DeviceUtils.isPostMarshmallow())
            new ConfigurationManagerImpl(this).downloadAndApplyAsync();

        // This call passes the activity as the ShowGpsAlertListener, which lets MapManager call
        // back showGpsDialog. onResume's call passes null instead.
        fonMapManager.startLocation(MapActivity.this, MapActivity.this, mLocationManager, mBothProviderButton, fonMap, true);

    }

    @Override
    public void onStart() {
        super.onStart();
        FonApp.getFonAnalytics().track("MapActivity started");
    }

    @Override
    public void showGpsDialog() {

        // The dialog appears only when fine-location permission is granted, the GPS provider is
        // off and no GPS dialog is already flagged.
        if (fonMapManager.isFineLocationGranted(this) && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !isShowAlert)
            showGpsAlert().show();

    }

    /**
     * Returns true in every case, so the map's default marker handling (info window and centring)
     * is skipped. On a small screen with the panel closed, it computes a camera target that leaves
     * the marker at 20% of the width and 30% of the height. Example: with the near-right corner at
     * (1080,1600), the centre at (540,800) and the marker at (700,500), the new centre is
     * (540+700-216, 800+500-480) = (1024,820). After the move, the marker sits at (216,480).
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (largeScreen) {
            fonMap.setFocusedMarker(marker);
        } else {
            if (!infoAbierto) {
                stopLoadingSpots = true;
                Projection proj = map.getProjection();
                fonMap.setFocusedMarker(marker);
                Point nr = map.getProjection().toScreenLocation(
                        map.getProjection().getVisibleRegion().nearRight);
                Point center = proj.toScreenLocation(map.getCameraPosition().target);
                Point selected = proj.toScreenLocation(marker.getPosition());
                Point newCenter = new Point(center.x
                        + (selected.x - (int) (nr.x * 0.2)), center.y
                        + (selected.y - (int) (nr.y * 0.3)));

                LatLng newPos = map.getProjection().fromScreenLocation(
                        newCenter);

                // Gestures stay disabled while the panel is open, so the framed position holds;
                // closeInfo re-enables them.
                map.getUiSettings().setAllGesturesEnabled(false);
                // The camera move is not applied here. MyAnimationListener.onAnimationStart
                // applies it when the panel starts sliding, after doInfoPanelClick opens it.
                cameraMove = true;
                cameraUpdate = CameraUpdateFactory.newLatLng(newPos);
                doInfoPanelClick(infoPanel);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        // Location updates stop here, so each onResume restarts them.
        fonMapManager.onStop(mLocationManager);

        super.onPause();
        // Reopens the spot-loading gate, so a request still pending at pause cannot keep loading
        // blocked after resume.
        loadedFonSpots = true;
        // The exception is swallowed because registration happens only on onResume's success path,
        // so the receiver may not be registered.
        try {
            unregisterReceiver(fonConnectReceiver);
        } catch (Exception e) {
            // disregard
        }
        // Clears the stored error and the forced flag, so a forced attempt does not carry over to
        // the next resume.
        FONStatus.removeError(this);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);

    }

    @Override
    public void onResume() {
        super.onResume();

        // When the availability check throws, -1 remains. Like any code other than SUCCESS, it
        // takes the dialog branch and skips all setup below, including receiver registration.
        int resultCode = -1;
        try {
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        Log.d(TAG, "resultCode  " + resultCode);

        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
            dialog.show();
        } else {

            // Shows a neutral connecting state first; setConnInfo below replaces it with the real
            // state.
            setConnectingInfo();
            fonMapManager.setUpdateLocation(true);

            // getting credentials
            CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(this);
            userName = configuration.getUsername();
            password = configuration.getPassword();

            // updating header user name text
            connected_user.setText(userName);
            cameraMove = false;

            // Restarts location updates stopped in onPause. Unlike onCreate, this call passes no
            // GPS alert listener.
            fonMapManager.startLocation(MapActivity.this, null, mLocationManager, mBothProviderButton, fonMap, false);

            // The login container shows only while Wi-Fi is on.
            loginContainer.setVisibility(wm.isWifiEnabled() ? View.VISIBLE : View.GONE);

            setConnInfo();

            // Listens both for the connect service's own broadcast and for system connectivity
            // changes. Each of them goes through FonConnectReceiver.onReceive.
            IntentFilter intentFilter = new IntentFilter(
                    "com.wifi.fon.ACTION_FON_CONNECT_SERVICE_BROADCAST");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(fonConnectReceiver, intentFilter);
            setStats();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Forwards the permission results to the shared MapManager, which handles the location
        // permission flow.
        if (fonMapManager != null)
            fonMapManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void openAccount(View v) {

        startActivity(new Intent(IntentActionsFactory.getAccountActivityAction()));
        // Closes the sliding menu after launching the account screen.
        menuAnimation.toggleSliding();
    }


    public void openHelp(View v) {
        startActivity(new Intent(IntentActionsFactory.getHelpListActivityAction()));
    }

    public void openFonCredit(View v) {

        startActivity(new Intent(IntentActionsFactory.getFonCreditActivityAction()));
    }

    /**
     * The MapManager singleton. As a field initializer it is set before onCreate, so every
     * lifecycle method can use it.
     */
    protected MapManager fonMapManager = MapManager.getInstance();

    /**
     * Gestures are disabled even when the panel is already open. On opening, the description shows
     * the reverse-geocoded address of the focused marker when one is found, and the panel slides
     * by the current modifierY.
     */
    protected void openInfo() {

        if (map != null)
            map.getUiSettings().setAllGesturesEnabled(false);

        if (!infoAbierto) {
            infoAbierto = true;

            if (fonMap != null && fonMap.getFocusedMarker() != null) {
                String address = MapManager.getAddress(this, fonMap.getFocusedMarker().getPosition().latitude,
                        fonMap.getFocusedMarker().getPosition().longitude);
                if (address != null)
                    connectionDescriptionTextView.setText(address);
            }
            slidingPanel.moveInfo(-slidingPanel.modifierY);
        }

    }

    /**
     * The panel animation is prepared only for the small-screen layout. Menu sizing waits for the
     * first layout pass, because widths are zero before it. The listener removes itself, so the
     * sizing runs once. On a small screen, the menu is as wide as the display minus the menu
     * button: 1080 minus 120 gives 960 pixels.
     */
    protected void initializeAnimations() {


        if (!largeScreen) {

            slidingPanel.initializePanelAnimation();
        }

        final ViewTreeObserver menuObserver = menuLayout.getViewTreeObserver();
        menuObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                menuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
                int menuLayoutWidth;
                if (largeScreen)
                    menuLayoutWidth = menuLayout.getWidth();
                else {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int width = dm.widthPixels;
                    menuLayoutWidth = width - menuButton.getWidth();
                }

                menuAnimation = new MenuAnimation(MapActivity.this, menuLayoutWidth);
                if (!largeScreen) {
                    params.width = menuLayoutWidth;
                    menuLayout.setLayoutParams(params);
                }
                menuAnimation.initializeMenuAnimations(menuLayout);
                menuAnimation.initializeMapAnimations(mapLayout);

            }
        });
    }


    protected void loadFonSpots() {

        // Loading needs spot loading not paused, a map with the my-location layer on, a connected
        // active network, zoom of at least maxZoomOut, and no request already in flight.
        if (!stopLoadingSpots && map != null && map.isMyLocationEnabled()) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && map.getCameraPosition().zoom >= maxZoomOut
                    && loadedFonSpots) {
                loadedFonSpots = false;

                com.torsarix.cm.lib.core.managers.MapManager mapManager = new CartoDBMapManager(getApplicationContext());
                VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
                // The visible region's far-right and near-left corners serve as the north-east and
                // south-west bounds of the area requested.
                LatLng cornerTop = visibleRegion.farRight;
                LatLng cornerDown = visibleRegion.nearLeft;
                Double neLatitude = cornerTop.latitude;
                Double neLongitude = cornerTop.longitude;
                Double swLatitude = cornerDown.latitude;
                Double swLongitude = cornerDown.longitude;
                HotspotArea hotspotArea = new HotspotArea(neLatitude, neLongitude, swLatitude, swLongitude);

                try {
                    mapManager.getHotspots(hotspotArea,
                            new com.torsarix.cm.lib.core.managers.MapManager.HotspotsForRegionDownloadCallback() {
                        @Override
                        public void onHotspotsForRegionDownloaded(List<Hotspot> hotspots) {
                            loadHotSpots(hotspots);
                        }
                    });
                } catch (MapException e) {
                    e.printStackTrace();
                    loadedFonSpots = true;
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Repeats onPause's cleanup of location updates, the forced flag and the stored error.
        fonMapManager.onStop(mLocationManager);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
        FONStatus.removeError(this);
        super.onStop();
    }

    private void attachFonts() {
        connectionTypeTextView.setTypeface(medium);
        // headerTitle is null-checked here, and elsewhere it is only touched through UIUtils
        // helpers.
        if (headerTitle != null)
            headerTitle.setTypeface(medium);
        connectionNameTextView.setTypeface(regular);
        connectionDescriptionTextView.setTypeface(regular);
        speedTestButton.setTypeface(medium);
        speedTestText.setTypeface(medium);
        getDirectionText.setTypeface(medium);
        menuAccount.setTypeface(regular);
        menuUsage.setTypeface(regular);
        menuProfile.setTypeface(regular);
        menuHelp.setTypeface(regular);
        menuOffline.setTypeface(regular);
        statsMobile.setTypeface(bold);
        statsWifi.setTypeface(bold);
    }

    /**
     * An attempt starts only when ConnectivityUtis finds a FON network SSID and Wi-Fi is on. The
     * router connect service then runs with autoconnect, and its outcome arrives as broadcasts to
     * FonConnectReceiver. Otherwise it shows an error or the Wi-Fi prompt, resets the toggle and
     * clears the forced flag. It also re-enables the checkbox itself, because no broadcast will
     * follow.
     */
    private void connectToFon() {
        ConnectivityUtis connectivityUtis = new ConnectivityUtis(getApplicationContext());
        DLog.d(TAG, "Check if fonspot available");
        if (connectivityUtis.getFonNetworkSSID(this) != null && wm.isWifiEnabled()) {
            Intent i = IntentActionsFactory.getIntentRouterConnectServiceAction(this);
            i.putExtra("EXTRA_AUTOCONNECT", true);
            startService(i);
        } else {
            if (wm.isWifiEnabled())
                setFonConnectionErrorInfo(getResources().getString(R.string.no_fonspot_available), "");
            else
                showWifiAlert().show();
            login.setChecked(false);
            if(DeviceUtils.isPostMarshmallow())
                login.setVisibility(View.GONE);
            login.setEnabled(true);
            loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));
            Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
        }
    }

    protected void setConnInfo() {

        // Within 10 seconds of a recorded error, the call does nothing. Example: with an error at
        // 1,000,000 ms, calls before 1,010,000 ms return at once, and the first call at or after
        // that clears the error and rebuilds the panel.
        if ((!connectingError || System.currentTimeMillis() >= errorTime + 10000L)) {
            connectingError = false;
            FONStatus.removeError(this);
            Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);

            ConnectivityUtis connectivityUtis = new ConnectivityUtis(getApplicationContext());
            connStatus = connectivityUtis.getConnStatus(this);
            if (fonMap != null)
                fonMap.setConnectedMarker(null);
            WifiInfo wi = wm.getConnectionInfo();

            // The toggle is unchecked before the switch; only the status-3 path checks it again.
            // From the isPostMarshmallow check onward, the checkbox is hidden here, and
            // setFonConnectedInfo shows it again.
            login.setChecked(false);

            if(DeviceUtils.isPostMarshmallow())
                login.setVisibility(View.GONE);

            // Code 0 goes to setDisconnectedInfo, 1 to setWiFiConnectedeInfo, 3 to
            // setFonConnectedInfo and 7 to set3GConnectedInfo. Any other code leaves the panel as
            // it was.
            switch (connStatus) {
                case 0:
                    setDisconnectedInfo();
                    break;
                case 1:
                    setWiFiConnectedeInfo(wi.getSSID());
                    break;
                case 3:
                    setFonConnectedInfo(wi.getSSID(), wi.getBSSID());

                    break;
                case 7:
                    set3GConnectedInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears every detail line, hides the optional rows, disables the toggle and selects the
     * smallest panel height. setDisconnectedInfo does the same with different status text.
     */
    private void setConnectingInfo() {
        connectionTypeTextView.setText(R.string.info_connecting);
        UIUtils.setText(headerTitle, R.string.info_connecting);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionTypeTextView.setCompoundDrawables(null, null, null, null);
        connectionNameTextView.setText("");
        connectionDescriptionTextView.setText("");
        testResult.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.GONE);
        mapDownload.setVisibility(View.GONE);
        speedTestMyFonSpotsSeparator.setVisibility(View.GONE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.GONE);
        getDirection.setVisibility(View.GONE);
        speedTest.setVisibility(View.GONE);
        loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));
        login.setEnabled(false);
        setInfoHeight(InfoHeights.DISCONNECTED_INFO_HEIGHT);
    }

    private void setDisconnectedInfo() {
        connectionTypeTextView.setText(R.string.info_not_connected);
        UIUtils.setText(headerTitle, R.string.info_not_connected);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionTypeTextView.setCompoundDrawables(null, null, null, null);
        connectionNameTextView.setText("");
        connectionDescriptionTextView.setText("");
        testResult.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.GONE);
        mapDownload.setVisibility(View.GONE);
        speedTestMyFonSpotsSeparator.setVisibility(View.GONE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.GONE);
        getDirection.setVisibility(View.GONE);
        speedTest.setVisibility(View.GONE);
        loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));
        login.setEnabled(false);
        setInfoHeight(InfoHeights.DISCONNECTED_INFO_HEIGHT);
    }

    /**
     * Offers directions and the offline map but no speed test, and starts the nearest-spot lookup.
     * setFonSpotInfo relies on connStatus already being 7, which setConnInfo sets before calling
     * here. It uses the middle panel height.
     */
    private void set3GConnectedInfo() {
        connectionTypeTextView.setText(R.string.info_3g_connected);
        UIUtils.setText(headerTitle, R.string.info_3g_connected);
        connectionTypeTextView.setCompoundDrawables(null, null, null, null);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionNameTextView.setTextColor(getResources().getColor(R.color.orange));
        loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));
        getDirection.setVisibility(View.VISIBLE);
        mapDownload.setVisibility(View.VISIBLE);
        speedTestMyFonSpotsSeparator.setVisibility(View.VISIBLE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.VISIBLE);
        testResult.setVisibility(View.GONE);
        UIUtils.setVisibility(testRunningContainer, View.GONE);
        speedTest.setVisibility(View.GONE);
        login.setChecked(false);

        if(DeviceUtils.isPostMarshmallow())
            login.setVisibility(View.GONE);

        connectionDescriptionTextView.setText("");
        connectionNameTextView.setText("");
        setFonSpotInfo();
        if(wm.isWifiEnabled())
            loginContainer.setVisibility(View.VISIBLE);
        setInfoHeight(InfoHeights.NO_SPEED_TEST_INFO_HEIGHT);
    }

    protected void setWiFiConnectedeInfo(String ssid) {
        connectionTypeTextView.setText(R.string.info_wifi_connected);
        connectionTypeTextView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.wifibars), null, null, null);
        UIUtils.setText(headerTitle, R.string.info_wifi_connected);
        UIUtils.setDrawable(headerTitle, getResources().getDrawable(R.drawable.white_bars));

        connectionTypeTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        connectionNameTextView.setText(ssid);
        connectionNameTextView.setTextColor(getResources().getColor(R.color.orange));
        getDirection.setVisibility(View.GONE);
        // The speed-test button comes back only when no result is on screen, so a finished result
        // is not hidden by a refresh.
        if (testResult.getVisibility() != View.VISIBLE)
            speedTest.setVisibility(View.VISIBLE);
        connectionDescriptionTextView.setText("");
        mapDownload.setVisibility(View.VISIBLE);
        speedTestMyFonSpotsSeparator.setVisibility(View.VISIBLE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.VISIBLE);
        loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));
        loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));
        login.setChecked(false);

        if(DeviceUtils.isPostMarshmallow())
            login.setVisibility(View.GONE);

        loginContainer.setVisibility(View.VISIBLE);
        // Selects the tallest panel height, which leaves room for the speed-test row.
        setInfoHeight(InfoHeights.MAXIMUM_INFO_HEIGHT);
    }

    protected void setFonConnectedInfo(String ssid, String bssid) {
        connectionTypeTextView.setText(R.string.info_fon_connected);
        UIUtils.setText(headerTitle, R.string.info_fon_connected);
        connectionTypeTextView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.fon_conn), null, null, null);
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.orange));
        connectionNameTextView.setText(ssid);
        connectionDescriptionTextView.setText("");
        mapDownload.setVisibility(View.VISIBLE);
        speedTestMyFonSpotsSeparator.setVisibility(View.VISIBLE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.VISIBLE);
        // Highlights the marker whose BSSID matches the connected access point.
        fonMap.setConnectedMarker(bssid);
        getDirection.setVisibility(View.GONE);
        if (testResult.getVisibility() != View.VISIBLE)
            speedTest.setVisibility(View.VISIBLE);
        connectionNameTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        loginText.setText(R.string.logoff_fon);
        login.setChecked(true);
        if(DeviceUtils.isPostMarshmallow())
            login.setVisibility(View.VISIBLE);
        // A successful connection ends the forced attempt, so the stored error and the forced flag
        // are cleared here as well.
        FONStatus.removeError(this);
        Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
        loginContainer.setVisibility(View.VISIBLE);
        setInfoHeight(InfoHeights.MAXIMUM_INFO_HEIGHT);
    }

    /**
     * Shows a dialog with the message and marks the status line in red. It changes neither the
     * panel height nor whether the checkbox is enabled; the caller handles re-enabling.
     */
    private void setFonConnectionErrorInfo(String msg, String ssid) {
        showLoginErrorAlert(R.string.connection_failed, msg).show();
        connectionTypeTextView.setTextColor(getResources().getColor(R.color.red));
        connectionTypeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        connectionTypeTextView.setText(R.string.connection_failed);
        connectionNameTextView.setText(ssid);
        UIUtils.setText(headerTitle, R.string.connection_failed);
        connectionDescriptionTextView.setText(msg);
        login.setChecked(false);
        if(DeviceUtils.isPostMarshmallow())
            login.setVisibility(View.GONE);
        loginText.setText(DeviceUtils.isPostMarshmallow() ? "" : getString(R.string.login_fon));

    }

    protected void setFonSpotInfo() {

        // Runs only for status code 7. The callback ignores its arguments and reads the nearest
        // address and distance that fonMap has cached. When no address is cached, the lines stay
        // empty.
        if (fonMapManager != null && connStatus == 7) {

            fonMap.getNearestFonSpot(new com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback() {
                @Override
                public void onNearestHotspotObtained(boolean success, Hotspot nearestHotspot) {
                    if (fonMap.getNearestAddress() != null) {
                        connectionNameTextView.setText(getResources().getString(R.string.nearest_fon_to,
                                fonMap.getNearestDistance()));
                        connectionDescriptionTextView.setText(fonMap.getNearestAddress());
                    }
                }
            });
        }

    }

    /**
     * When the fragment returns no map, fonMap stays null and no listeners are attached. A later
     * call tries again, because map is still null.
     */
    protected void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            map = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();

            Log.d(TAG, "map: " + map);
            // Check if we were successful in obtaining the map.
            if (map != null) {
                fonMap = new FonSpotsMap(this, map);
                Log.d(TAG, "map initialized");
                map.setOnCameraChangeListener(this);
                map.setMyLocationEnabled(true);
                map.setOnMarkerClickListener(this);

            }
        }
    }


    private void setStats() {

        // Each total adds the current TrafficStats counters to a value stored under a preference
        // key. The Wi-Fi figure is the total minus the mobile figure.
        totalTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() + Utils.getLongPreference(getApplicationContext(), "totalTraffic", 0L);
        mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() + Utils.getLongPreference(getApplicationContext(), "mobileTraffic", 0L);

        Log.d(TAG, "totalTraffic: " + totalTraffic + "mobileTraffic: " + mobileTraffic);

        wifiTraffic = totalTraffic - mobileTraffic;
        statsMobile.setText(Utils.parseBytesToReadableValue(mobileTraffic));
        statsWifi.setText(Utils.parseBytesToReadableValue(wifiTraffic));

        // These fields now hold whole percentages of the total, with zero when the total is zero.
        // Example: 800 MB in total with 200 MB mobile gives 75 and 25. Integer division truncates
        // the fractions.
        wifiTraffic = totalTraffic == 0 ? 0 : (wifiTraffic * 100) / totalTraffic;
        mobileTraffic = totalTraffic == 0 ? 0 : (mobileTraffic * 100) / totalTraffic;

        PieChart piec = new PieChart(this);
        ImageView pie = (ImageView) findViewById(R.id.pie1);
        PieChart piec2 = new PieChart(this);

        ImageView pie2 = (ImageView) findViewById(R.id.pie2);

        // The bitmap takes the ImageView's layout width and height, so the layout must give pie1
        // and pie2 explicit pixel sizes for createBitmap to receive positive dimensions.
        Bitmap mBaggroundImage = Bitmap.createBitmap(
                pie.getLayoutParams().width, pie.getLayoutParams().height,
                Bitmap.Config.ARGB_8888);
        piec.setGeometry(pie.getLayoutParams().width,
                pie.getLayoutParams().height, 2, 2, 2, 2, com.obnonia.fon.R.array.help_question_list);

        piec.setData(new int[]{(int) wifiTraffic},
                new int[]{getResources().getColor(R.color.orange)});
        piec.invalidate();

        final Canvas backgroundCanvas = new Canvas(mBaggroundImage);
        piec.draw(backgroundCanvas);
        pie.setImageBitmap(mBaggroundImage);

        mBaggroundImage = Bitmap.createBitmap(pie2.getLayoutParams().width,
                pie2.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        piec2.setGeometry(pie2.getLayoutParams().width,
                pie2.getLayoutParams().height, 2, 2, 2, 2, com.obnonia.fon.R.array.help_question_list);

        piec2.setData(new int[]{(int) mobileTraffic},
                new int[]{getResources().getColor(R.color.dark_gray)});
        piec2.invalidate();
        final Canvas backgroundCanvas2 = new Canvas(mBaggroundImage);
        piec2.draw(backgroundCanvas2);
        pie2.setImageBitmap(mBaggroundImage);
    }

    /**
     * Builds the dialog without showing it, and sets isShowAlert as soon as it is built. Only the
     * positive button clears the flag and opens the location settings; the negative button just
     * dismisses.
     */
    private Dialog showGpsAlert() {
        isShowAlert = true;
        return new AlertDialogWrapper.Builder(this)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.enable_gps_dialog)
                .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog,
                                                           int which) {
                                       }
                                   }
                )
                .setPositiveButton(R.string.enable_gps,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                isShowAlert = false;
                                enableLocationSettings();
                            }
                        }).create();
    }

    /**
     * The single button only dismisses the dialog.
     */
    private Dialog showLoginErrorAlert(int error, String message) {
        return new AlertDialogWrapper.Builder(this)
                .setTitle(error)
                .setMessage(message)
                .setPositiveButton(R.string.ok_login_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * Same pattern as showGpsAlert: the flag is set when the dialog is built and cleared only by
     * the positive button, which opens the Wi-Fi settings.
     */
    private Dialog showWifiAlert() {
        isShowWifiAlert = true;
        return new AlertDialogWrapper.Builder(this)
                .setTitle(R.string.enable_wifi)
                .setMessage(R.string.enable_wifi_dialog)
                .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }
                )
                .setPositiveButton(R.string.enable_wifi,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                isShowWifiAlert = false;
                                enableWifiSettings();
                            }
                        }).create();
    }

    private void enableLocationSettings() {
        isShowAlert = false;
        Intent settingsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    private void enableWifiSettings() {
        isShowWifiAlert = false;
        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(settingsIntent);
    }

    private boolean isTutorServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().indexOf("TutorService") > -1) {
                Log.w(TAG, "service:::   " + service.service.getClassName());

                return true;
            }
        }
        return false;
    }

    /**
     * Looks a drawable up by name at runtime. A name with no resource gives id 0, and the lookup
     * then throws Resources.NotFoundException.
     */
    private Drawable getDrawable(String name) {

        return getResources().getDrawable(
                getResources().getIdentifier(name, "drawable", getPackageName()));
    }

    /**
     * A String overload, distinct from Context.getString(int), that resolves a string resource by
     * name. The same not-found rule applies.
     */
    private String getString(String name) {

        return getResources().getString(
                getResources().getIdentifier(name, "string", getPackageName()));
    }

    protected void setInfoHeight(InfoHeights height) {
        if (!infoAbierto) {
            // The panel offset is a fraction of the stored view height. With a height of 1000
            // pixels, the offsets are 600, 500 and 400. While the panel is open, requests are
            // ignored, so the open panel is not resized under the user.
            switch (height) {
                case MAXIMUM_INFO_HEIGHT: {
                    int modifierY = (int) (slidingPanel.getViewHeight() * 0.6);
                    slidingPanel.setModifierY(modifierY);
                    break;
                }
                case NO_SPEED_TEST_INFO_HEIGHT: {
                    int modifierY = (int) (slidingPanel.getViewHeight() * 0.5);
                    slidingPanel.setModifierY(modifierY);
                    break;
                }
                case DISCONNECTED_INFO_HEIGHT: {
                    int modifierY = (int) (slidingPanel.getViewHeight() * 0.4);
                    slidingPanel.setModifierY(modifierY);
                    break;
                }
            }
        }
    }

    private void showBurnCreditModalScreen() {
        Intent intent = new Intent(IntentActionsFactory.getBurnCreditActivityAction());
        startActivity(intent);
    }

    /**
     * Animation lock for the info panel: doInfoPanelClick sets it and
     * MyAnimationListener.onAnimationEnd clears it.
     */
    private boolean infoClicked;
    private RelativeLayout menuLayout;
    private LinearLayout mapLayout;
    private Button menuButton;
    LinearLayout infoPanel;
    private Button cancelSearch;
    private TextView menuHelp;
    private TextView menuAccount;
    private TextView menuUsage;
    private TextView menuProfile;
    private TextView menuOffline;
    private TextView statsMobile;
    private TextView statsWifi;
    private ImageView testBackground;

    String placeName;

    public enum InfoHeights {
        MAXIMUM_INFO_HEIGHT, NO_SPEED_TEST_INFO_HEIGHT, DISCONNECTED_INFO_HEIGHT
    }

    private ImageView testRunning;

    private TextView getDirectionText;
    private TextView testResultText;
    Geocoder geocoder;
    private TextView speedTestText;
    private Button speedTestButton;
    WifiManager wm;
    private Button mBothProviderButton;
    Typeface regular;
    Typeface medium;
    private TextView menuMap;
    SharedPreferences prefs;
    Display display;
    Typeface mediumItalic;
    private Typeface bold;
    Typeface light;
    View mapview;
    String password;
    String userName;

    /**
     * Turns a place reference into coordinates in the background. A JSON error gives null, and
     * onPostExecute then does nothing. On success, the camera moves to the place and location
     * following is turned off, so location updates do not pull the camera back. The menu button
     * gives way to the cancel button, and the place name becomes the offline-map title.
     */
    class RequestPlaceTask extends AsyncTask<String, Void, LatLng> {
        @Override
        protected LatLng doInBackground(String... params) {

            LatLng position = null;
            try {
                position = PlacesManager.getPositionForPlace(params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return position;
        }

        @Override
        protected void onPostExecute(LatLng position) {

            if (map != null && position != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(position));
                fonMapManager.setUpdateLocation(false);
                menuButton.setVisibility(View.GONE);
                cancelSearch.setVisibility(View.VISIBLE);
                offlineMapText1.setText(placeName);
                search.setText("");
            }
        }
    }

    /**
     * Turns gestures on the info panel into panel toggles. onDown returns true, which
     * GestureDetector needs in order to report the later tap or fling.
     */
    class InfoPAnelGestureDetector extends GestureDetector.SimpleOnGestureListener {

        protected MotionEvent mLastOnDownEvent = null;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            doInfoPanelClick(infoPanel);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mLastOnDownEvent = e;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TAG,"entra dofling...");
            boolean result=false;

            // If no start event is passed, the last onDown event stands in.
            if(e1==null)
                e1=mLastOnDownEvent;

            if(e1!=null&&e2!=null){
                float dY=e2.getY() - e1.getY();
                // Only an upward fling on a closed panel or a downward fling on an open one
                // toggles it. Example: a down event at y=900 and a release at y=600 give dY=-300,
                // which opens a closed panel. Flings the other way are still consumed.
                if((dY<0 && !infoAbierto) || (dY>0 && infoAbierto)){
                    Log.d(TAG,"dofling...");
                    doInfoPanelClick(infoPanel);
                }
                result=true;
            }

            return result;
        }



    }

    /**
     * Fetches hotspots and non-hotspot networks for a region in the background and merges them.
     * The network id must be set with setNetworkID before execute. Any exception leaves the result
     * null.
     */
    public class RequestNonFonSpotsTask extends AsyncTask<VisibleRegion, Void, JSONArray> {

        private int _networkID;

        public void setNetworkID(int networkID) {
            _networkID = networkID;
        }

        @Override
        protected JSONArray doInBackground(VisibleRegion... regions) {
            JSONArray result = null;
            try {
                String url = FonSpotsMap.createURL(regions[0]);
                JSONArray fonSpots = fonMap.getFonSpots(url);
                String nonFonUrl = FonSpotsMap.createNonFonSpotsURL(regions[0], _networkID);
                JSONArray nonFonSpots = fonMap.getNonFonSpots(nonFonUrl);
                result = mergeFonAndNonFonSpots(result, fonSpots, nonFonSpots);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        // interleaves fon and non fon spots, then appends the remaining ones
        private JSONArray mergeFonAndNonFonSpots(JSONArray result, final JSONArray fonSpots, final JSONArray nonFonSpots)
                throws JSONException {
            int n = 0;
            int f = 0;
            int i;
            if ((fonSpots != null && fonSpots.length() > 0)
                    || (nonFonSpots != null && nonFonSpots.length() > 0)) {
                result = new JSONArray();
                i = 0;
                final int fL = fonSpots != null ? fonSpots.length() : 0;
                final int nL = nonFonSpots != null ? nonFonSpots.length() : 0;
                // The alternation stops once either list runs out. Example: hotspots [F0,F1,F2]
                // and networks [N0] give F0 then N0, and the remaining F1 and F2 are appended:
                // [F0,N0,F1,F2]. When both inputs are null or empty, the result passed in comes
                // back unchanged.
                while (f < fL && n < nL) {
                    if (i % 2 == 0) {
                        result.put(i++, fonSpots.get(f++));
                    } else {
                        result.put(i++, nonFonSpots.get(n++));
                    }
                }

                if (f < fL) {
                    for (int o = f; o < fL; o++) {
                        result.put(i++, fonSpots.get(o));
                    }
                } else if (n < nL) {
                    for (int k = n; k < nL; k++) {
                        result.put(i++, nonFonSpots.get(k));
                    }
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
        }
    }

    class TestSpeedTask extends AsyncTask<Void, Void, Float> {

        @Override
        protected void onPreExecute() {
            // Clears the previous result's background before a new run.
            testBackground.setImageDrawable(null);
        }

        @Override
        protected Float doInBackground(Void... params) {

            Float test = null;
            try {
                // The test URL is read from the key store, and any failure during the measurement
                // gives null, which onPostExecute reports as a connection error.
                String urlTest = Utils.getKey(ctx, "test_speed_url");
                SpeedTester testSpeed = new SpeedTester();
                test = testSpeed.calculate(urlTest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return test;
        }

        protected void onPostExecute(Float test) {
            testRunning.clearAnimation();
            testRunning.setVisibility(View.INVISIBLE);
            DecimalFormat defaultFormat = new DecimalFormat("#0.00");
            if (test != null) {
                // The speed is formatted with two decimals: 3.14159 becomes "3.14". Newlines in
                // the "test again" text are turned into line breaks because Html.fromHtml treats a
                // plain newline as a space.
                testResultText.setText(Html.fromHtml("<b>" + defaultFormat.format(test) + "\nMbps</b><br>"
                        + getResources().getString(R.string.test_again).replace("\n", "<br />")));
                testResultText
                        .setBackgroundResource(R.drawable.bar_button_test_down_running);
                // The speed is bucketed into a threshold that picks the background image. On the
                // large-screen layout, it also picks the description and icon resources by name.
                int threshold = SpeedTester.getThreshold(test);
                testBackground.setImageDrawable(getTestBackgroud(threshold));
                if (largeScreen) {
                    testResultDesc.setText(getString("test_result_desc" + threshold));
                    testResultDesc.setCompoundDrawables(getDrawable("test_icon_" + threshold), null, null, null);
                }
            } else {
                testResultText.setText(getResources().getString(R.string.connection_error) + "\n"
                        + getResources().getString(R.string.test_retry));
            }
        }

    }

    private TextView testResultDesc;

    /**
     * Thresholds 1 to 4 each map to an image; any other value gives null, so no background is
     * shown.
     */
    private Drawable getTestBackgroud(int threshold) {
        Drawable backgound = null;
        switch (threshold) {
            case 1: {
                backgound = getResources().getDrawable(R.drawable.test1);
                break;
            }

            case 2: {
                backgound = getResources().getDrawable(R.drawable.test2);
                break;
            }

            case 3: {
                backgound = getResources().getDrawable(R.drawable.test3);
                break;
            }

            case 4: {
                backgound = getResources().getDrawable(R.drawable.test4);
                break;
            }

        }

        return backgound;

    }

    /**
     * Reopens the loading gate before anything else. A null list is shown as zero spots. The
     * locality shown is that of the camera target, not of the user, but it is looked up only when
     * a best location exists. The final setConnInfo means every spot load also refreshes the
     * panel, subject to the 10-second error window.
     */
    protected void loadHotSpots(List<Hotspot> hotspots) {

        loadedFonSpots = true;
        Location loc;
        if (hotspots != null) {
            fonMap.loadHotSpots(hotspots);
            offlineMapText2.setText(getString(R.string.number_fonspots, hotspots.size()));
            loc = fonMapManager.getCurrentBestLocation();
            Address ad;
            LatLng target = map.getCameraPosition().target;

            if (loc != null) {
                ad = MapManager.getFullAddress(this, target.latitude, target.longitude);
                if (ad != null) {
                    offlineMapText1.setText(ad.getLocality());
                }
            }
        } else {
            offlineMapText2.setText(getString(R.string.number_fonspots, 0));
        }
        setConnInfo();

    }

    /**
     * Saves the currently visible region under the given name, using the same corner-to-bounds
     * mapping as loadFonSpots. The caller's callback receives either the library's result or, when
     * the save throws at once, OFFLINE_SAVE_RESULT_ERROR.
     */
    public void saveSpots(final String name,
                          final com.torsarix.cm.lib.core.managers.MapManager.HotspotsForRegionSavedCallback callback) {

        VisibleRegion visibleRegion =  map.getProjection().getVisibleRegion();
        LatLng cornerTop = visibleRegion.farRight;
        LatLng cornerDown = visibleRegion.nearLeft;
        Double neLatitude = cornerTop.latitude;
        Double neLongitude = cornerTop.longitude;
        Double swLatitude = cornerDown.latitude;
        Double swLongitude = cornerDown.longitude;
        HotspotArea hotspotArea = new HotspotArea(neLatitude, neLongitude, swLatitude, swLongitude);
        com.torsarix.cm.lib.core.managers.MapManager mapManager = new CartoDBMapManager(getApplicationContext());
        try {
            mapManager.saveOfflineHotspots(name, hotspotArea,
                    new com.torsarix.cm.lib.core.managers.MapManager.HotspotsForRegionSavedCallback() {
                @Override
                public void onHotspotsForRegionSaved(OfflineSaveResult result) {

                    callback.onHotspotsForRegionSaved(result);
                }
            });
        } catch (MapException e) {
            Log.e(TAG, "An exception occurred while saving the area. " + e.getMessage());
            callback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true keeps the panel receiving the rest of the gesture, which the detector
        // needs to recognise taps and flings.
        flingDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Links the panel slide to the rest of the screen. The end of a slide lifts the click lock and
     * refreshes the connection info that was held back while the panel was open. The start of a
     * slide applies any queued camera move, so both run together.
     */
    public class MyAnimationListener extends PanelAnimationListener {

        public MyAnimationListener(LinearLayout infoPanel, int modifierY, Context c) {
            super(infoPanel, modifierY, c);
        }

        public MyAnimationListener(MapActivity mapActivity) {
            super(mapActivity);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            super.onAnimationEnd(animation);
            infoClicked = false;
            if (!infoAbierto)
                setConnInfo();
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (cameraMove) {
                map.animateCamera(cameraUpdate);
                cameraMove = false;
            }
        }
    }


    public class FonConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "is FON available: " + FONStatus.isFonAvailable(MapActivity.this));
            Log.d(TAG, "FON status: " + FONStatus.getStatus(MapActivity.this));
            Log.d(TAG, "FON error: " + FONStatus.getError(MapActivity.this));

            Log.d(TAG, "Broadcast intent extra" + intent.getStringExtra("ACTION_EXTRA"));
            String action_extra = intent.getStringExtra("ACTION_EXTRA");
            boolean force = Utils.getBooleanPreference(MapActivity.this, "FORCE_OVER_PREFERRED_NETWORK", false);
            Log.d(TAG, "force " + force);
            boolean forceDiscon = Utils.getBooleanPreference(MapActivity.this, "FORCE_DISCONNECT", false);

            // A stored notification error is handled once and then removed. The not-enough-credit
            // message opens the credit screen. Any other message becomes an error dialog, unless
            // the status is still connecting or already logged in.
            String notificationErrorString = Utils.getStringPreference(context, "NOTIFICATION_ERROR", "");
            if (!notificationErrorString.equals("")) {
                if (notificationErrorString.equals(getString(R.string.notif_not_enough_credit_message))) {
                    showBurnCreditModalScreen();
                } else {
                    if (FONStatus.getStatus(context) != FONStatus.FON_CONNECTING && FONStatus.getStatus(context) != FONStatus.FON_LOGGED_IN) {
                        showLoginErrorAlert(R.string.connection_failed,
                          Utils.getStringPreference(context, "NOTIFICATION_ERROR", "")).show();
                    }
                }
                Utils.removePreference(context, "NOTIFICATION_ERROR");
            }
            // Handles broadcasts only while this screen has forced a connection (see
            // doButtonConnect). The forced attempt ends on an unavailable network, a reported
            // error, status FON_LOGGED_IN, or after the retry budget is used up.
            if (force && "com.wifi.fon.ACTION_CONNECT_TO_ROUTER".equals(action_extra)) {
                boolean skip = false;
                // An unavailable network or a reported error records the error time, which makes
                // setConnInfo keep the failure on screen for 10 seconds.
                if (!FONStatus.isFonAvailable(MapActivity.this)) {
                    errorTime = System.currentTimeMillis();
                    connectingError = true;
                    setFonConnectionErrorInfo(getResources().getString(R.string.no_fonspot_available), "");
                } else if (FONStatus.getError(MapActivity.this) != 0) {
                    errorTime = System.currentTimeMillis();
                    connectingError = true;
                    FONStatus.getFailedBSSI(MapActivity.this);
                    FONStatus.getFailedSSI(MapActivity.this);
                    setFonConnectionErrorInfo(
                            FONUtils.getConnectionError(context, FONStatus.getError(MapActivity.this)),
                            FONStatus.getFailedSSI(MapActivity.this));
                } else if (FONStatus.getStatus(MapActivity.this) == FONStatus.FON_LOGGED_IN) {
                    setConnInfo();
                } else if (tries > 5) {
                    tries = 0;
                    setConnInfo();
                } else {
                    skip = true;
                    tries++;
                }
                // Every outcome except an inconclusive broadcast ends the forced attempt, by
                // clearing the stored error and the forced flag.
                if (!skip) {
                    FONStatus.removeError(MapActivity.this);
                    Utils.savePreference(MapActivity.this, "FORCE_OVER_PREFERRED_NETWORK", false);
                }
            } else if (!force
                    && (fonMap.getFocusedMarker() == null || "com.wifi.fon.ACTION_DISCONNECT_FROM_ROUTER".equals(action_extra) && forceDiscon)) {
                setConnInfo();
                // Clears the log-off marker set in doButtonConnect once the panel has been
                // refreshed.
                Utils.savePreference(MapActivity.this, "FORCE_DISCONNECT", false);

            } else if (!force && !forceDiscon && fonMap.getFocusedMarker() == null) {
                setConnInfo();

            }

            // Re-enables the checkbox after every broadcast, undoing the disable in
            // doButtonConnect.
            login.setEnabled(true);
        }
    }

}
