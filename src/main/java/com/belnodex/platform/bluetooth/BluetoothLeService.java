/*
 * Foreground Android service that scans repeatedly for iBeacon advertisements matching a watch
 * list and broadcasts the results. Start intents add or remove BeaconInfo entries through extras,
 * then restart a Timer that starts an LE scan every 3 seconds and posts a stop 2 seconds later.
 * The scan callback parses each advertisement's UUID, major and minor, compares them with the
 * watch list and appends matches to foundBeacons. The delayed stop broadcasts matches or appends a
 * null miss marker, and after enough misses sends a not-detected broadcast. The fields
 * beaconFound, keepScanning, notified and foundBeacons are shared by the timer task, the handler
 * runnable and the scan callback.
 */
package com.belnodex.platform.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.util.ForegroundServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLeService extends Service {
    /**
     * Passed as the foreground notification id in onCreate, so it holds whatever value was
     * assigned before creation, 0 if none was.
     */
    public static int notificationId;
    private final static String tag = BluetoothLeService.class.getSimpleName();
    /**
     * Lookup table indexed by a 4-bit value (0 to 15) in bytesToHex.
     */
    static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private Timer scanTimer;
    /**
     * Counts timer ticks since the last reset in the missed-run branch, and is copied into matched
     * beacons as their attempts.
     */
    private int scanAttempts;
    private int scanCallbacks;
    private Bundle extras;
    private PlatformBroadcaster beaconBroadcaster;

    private int startId;

    private boolean notified = false;

    private boolean beaconFound = false;

    private boolean reportEnabled = true;

    /**
     * Set to false after the first detection; the not-detected broadcast is sent only while it is
     * false.
     */
    private boolean keepScanning = true;

    /**
     * Number of trailing misses that lastThreeMissed inspects.
     */
    private final int maxAttempts = 3;

    private HashMap<String, Date> lastSeen = new HashMap<String, Date>();

    private boolean enabled = true;

    private int index = 0;

    /**
     * Watch list: changed by onStartCommand and read by the scan callback for matching.
     */
    private List<BeaconInfo> beacons = Collections.synchronizedList(new ArrayList<BeaconInfo>());

    /**
     * One entry per window outcome in order: a matched BeaconInfo, or null for a window with no
     * match; lastThreeMissed reads its size and tail.
     */
    private List<BeaconInfo> foundBeacons = Collections.synchronizedList(new ArrayList<BeaconInfo>());

    @Override
    public void onCreate() {
        super.onCreate();

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        beaconBroadcaster = new PlatformBroadcaster(getApplicationContext());

        // The channel has to exist before startForegroundNotification posts a notification on it,
        // so the service goes foreground as soon as it is created.
        ForegroundServiceHelper.createDefaultChannel(this, "backgroundChannelId");
        ForegroundServiceHelper.startForegroundNotification(this, this, "backgroundChannelId", notificationId);
    }

    // return com.belnodex.platform.bluetooth.BluetoothLeService does not provide the binding for activity.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Kept so that onDestroy can call stopSelf with the latest start id.
        this.startId = startId;

        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                // Extras are additive: "beacons" adds to the watch list and "beaconsRemoved"
                // removes by BeaconInfo.equals (uuid, major and minor).
                List<BeaconInfo> beaconObjects = (ArrayList<BeaconInfo>) extras.get("beacons");
                List<BeaconInfo> beaconRemoved = (ArrayList<BeaconInfo>) extras.get("beaconsRemoved");
                if (beaconObjects != null) {
                    // addAll does not remove duplicates: sending the same beacon twice puts two
                    // equal entries in the list, while removeAll then drops every equal copy.
                    beacons.addAll(beaconObjects);
                }
                if (beaconRemoved != null) {
                    beacons.removeAll(beaconRemoved);
                }
            } else {
                // An intent without extras leaves the foreground state, yet the scan timer is
                // still restarted below.
                ForegroundServiceHelper.stopForegroundCompat(this);
            }

            // An empty watch list also leaves the foreground state while the timer keeps running.
            if (beacons == null || beacons.size() == 0) {
                ForegroundServiceHelper.stopForegroundCompat(this);
            }

            // Logging only: entries with an empty uuid stay in the list and take part in matching.
            for (BeaconInfo beacon : beacons) {
                Logger.debug("TAG_BEACON", "Inizio ricerca per i seguenti beacon");
                if (TextUtils.isEmpty(beacon.getUuid())) {
                    Logger.info("TAG_BEACON", "Nessun uiid inserito per questo beacon...campo obbligatorio...il servizio verrà chiuso");
                } else {
                    Logger.debug("TAG_BEACON", "uiid : " + beacon.getUuid());
                }
                if (beacon.getMajor() == 0) {
                    Logger.debug("TAG_BEACON", "Nessun major inserito per questo beacon");
                } else {
                    Logger.debug("TAG_BEACON", "major : " + beacon.getMajor());
                }
                if (beacon.getMinor() == 0) {
                    Logger.debug("TAG_BEACON", "Nessun minor inserito per questo beacon");
                } else {
                    Logger.debug("TAG_BEACON", "minor : " + beacon.getMinor());
                }
            }

            scanning = true;
            // Each start command starts the scan cycle anew, so the running one is stopped first.
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            setScanning(scanning);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        scanning = false;
        setScanning(scanning);
        this.stopSelf(startId);
        // Drops pending delayed-stop runnables so that no window evaluation runs after the service
        // is destroyed.
        handler.removeCallbacksAndMessages(null);

        if (scanTimer != null) {
            scanTimer.cancel();
        }
    }

    /**
     * A Handler built with no looper argument binds to the thread that constructs the service, so
     * the delayed stops run on that thread, not on the Timer thread.
     */
    private Handler handler = new Handler();

    /**
     * With true, a new Timer fires at once and then every 3000 ms; each tick starts an LE scan and
     * schedules its stop 2000 ms later, which gives about 2 s of scanning and 1 s idle. With false
     * it stops the scan and cancels the timer.
     */
    public void setScanning(boolean enabled) {
        if (enabled) {
            scanTimer = new Timer();
            scanTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    scanAttempts++;
                    Logger.debug("TAG_BEACON", "tentativi : " + scanAttempts);
                    Date tempo = new Date(System.currentTimeMillis());
                    Logger.debug("TAG_BEACON", "tempo : " + tempo);
                    // Runs 2000 ms after the tick: it ends the window and decides between a report
                    // and a miss.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanning = false;
                            bluetoothAdapter.stopLeScan(scanCallback);
                            Logger.debug("TAG_BEACON", "beacon trovati in questa scansione : " + beaconFound);
                            // On a hit a copy of foundBeacons is broadcast and the list is
                            // cleared, and notified is reset so that a later run of misses can
                            // broadcast not-detected again.
                            if (reportEnabled && beaconFound) {
                                BeaconList beaconList = new BeaconList();
                                List<BeaconInfo> beaconInfoList = new ArrayList<>();
                                for (BeaconInfo b : foundBeacons) {
                                    beaconInfoList.add(b);
                                }
                                beaconList.setBeacons(beaconInfoList);
                                beaconBroadcaster.notifyBeaconDetected(beaconList);
                                notified = false;
                                foundBeacons.clear();
                            }
                            if (beaconFound) {
                                keepScanning = false;
                            }
                            // Each window without a match appends a null, and lastThreeMissed
                            // counts these markers.
                            if (!beaconFound) {
                                foundBeacons.add(null);
                                Logger.debug("TAG_BEACON", "Beacon non trovato");
                            }

                            // Example: after a report clears the list, four missed windows give
                            // [null, null, null, null]; at the fourth the size reaches 4 and the
                            // last three are null, so the counters and list are reset.
                            if (lastThreeMissed()) {
                                scanAttempts = 0;
                                foundBeacons = new ArrayList<>();
                                scanning = false;
                                scanCallbacks = 0;
                                beaconFound = false;
                                // Only after some detection (keepScanning false) and only once per
                                // miss streak, guarded by notified.
                                if (!keepScanning) {
                                    if (!notified) {
                                        notified = true;
                                        beaconBroadcaster.notifyBeaconNotDetected();
                                    }
                                    keepScanning = false;
                                    reportEnabled = true;
                                }
                            }
                        }
                    }, 2000);
                    scanning = true;
                    // beaconFound is cleared after the scan starts, so each window begins with no
                    // match recorded.
                    bluetoothAdapter.startLeScan(scanCallback);
                    beaconFound = false;
                }
            }, 0, 3000);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            if (scanTimer != null) {
                scanTimer.cancel();
            }
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.info("TAG_BEACON", "Scansione in corso...");

            // If the list holds more than one entry and the last one is a matched beacon, it is
            // replaced with an empty list before this advertisement is handled.
            if (foundBeacons.size() > 1) {
                BeaconInfo b = foundBeacons.get(foundBeacons.size() - 1);
                if (b != null) {
                    foundBeacons = new ArrayList<>();
                }
            }

            scanCallbacks++;

            int startByte = 2;
            boolean patternFound = false;
            // Tries offsets 2 to 5 for the iBeacon indicator bytes 0x02 0x15; the bound startByte
            // + 23 < length keeps the later major and minor reads inside the record.
            while (scanRecord != null && startByte <= 5 && startByte + 23 < scanRecord.length) {
                if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 &&
                        ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies an iBeacon
                    patternFound = true;
                    break;
                }
                startByte++;
            }

            if (patternFound) {
                byte[] uuidBytes = new byte[16];
                // The layout after the indicator is a 16-byte UUID at +4, major at +20..21 and
                // minor at +22..23.
                System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                String hexString = bytesToHex(uuidBytes);

                //Here is your UUID
                String uuid = hexString.substring(0, 8) + "-" +
                        hexString.substring(8, 12) + "-" +
                        hexString.substring(12, 16) + "-" +
                        hexString.substring(16, 20) + "-" +
                        hexString.substring(20, 32);
                Logger.debug("TAG_BEACON", "uuid : " + uuid);

                // Big-endian 16-bit value: bytes 0x01 0x2C give 1 * 256 + 44 = 300.
                int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
                Logger.debug("TAG_BEACON", "major : " + major);

                int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
                Logger.debug("TAG_BEACON", "minor : " + minor);

                Logger.debug("TAG_BEACON", "rssi : " + rssi);

                if (beacons == null || beacons.size() == 0) {
                    ForegroundServiceHelper.stopForegroundCompat(BluetoothLeService.this);
                }

                for (BeaconInfo beaconToFind : beacons) {

                    // A watched minor or major is checked only when it is non-zero. Example: a
                    // watch entry {U, major 0, minor 7} matches U/12/7, and major is then
                    // overwritten to 12, so later matches must have major 12 and equals now
                    // compares against 12.
                    if (implies(hasValue(beaconToFind.getMinor()), beaconToFind.getMinor() == minor)
                            && implies(isNonZero(beaconToFind.getMajor()), beaconToFind.getMajor() == major)
                            && uuid.equalsIgnoreCase(beaconToFind.getUuid())) {
                        Logger.debug("TAG_BEACON", "Beacon trovato");
                        beaconToFind.setRssi(rssi);
                        beaconToFind.setDiscoveredAt(System.currentTimeMillis());
                        beaconToFind.setMinor(minor);
                        beaconToFind.setMajor(major);
                        beaconToFind.setAttempts(scanAttempts);
                        beaconFound = true;
                        foundBeacons.add(beaconToFind);

                        // The LE scan stops at the first match; the timer's delayed runnable still
                        // evaluates the window.
                        bluetoothAdapter.stopLeScan(scanCallback);

                        // Only the first matching watch entry is recorded for an advertisement.
                        break;
                    }
                }
                Logger.info("TAG_BEACON", "Scansione finita");
            }
        }
    };

    /**
     * Returns true for any non-zero value, the same as isNonZero; it gives the antecedent for
     * implies.
     */
    public boolean hasValue(int i) {
        return i == 0 ? false : true;
    }

    /**
     * Logical implication: a false p returns true whatever q is.
     */
    public boolean implies(boolean p, boolean q) {
        if (!p)
            return true;
        return q;
    }

    public boolean isNonZero(int i) {
        return i == 0 ? false : true;
    }

    /**
     * Each byte becomes two uppercase hex digits, high 4 bits first: 0x3A gives "3A".
     */
    private static final String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = BluetoothLeService.hexChars[v >>> 4];
            hexChars[i * 2 + 1] = BluetoothLeService.hexChars[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * True only when the list holds at least 4 entries and its last maxAttempts (3) are all null;
     * three nulls alone give false.
     */
    private boolean lastThreeMissed() {
        boolean allNull = false;
        int size = foundBeacons.size();
        ArrayList<BeaconInfo> lastThree = new ArrayList<>();
        if (size >= 4) {
            for (int i = 1; i < maxAttempts + 1; i++) {
                lastThree.add(foundBeacons.get(foundBeacons.size() - i));
            }
            allNull = allNull(lastThree);
        }
        return allNull;
    }

    /**
     * Counts null entries and compares the count with the size, so an empty list would return
     * true; lastThreeMissed passes it exactly three entries.
     */
    private boolean allNull(ArrayList<BeaconInfo> lastThree) {
        int n = 0;
        int s = lastThree.size();
        for (int i = 0; i < s; i++) {
            if (lastThree.get(i) == null) {
                n++;
            }
        }
        return n == s;
    }
}
