package it.rcs.verticali.application;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.util.UrlStringUtils;

import it.rcs.verticali.model.KeyList;
import it.rcs.verticali.model.LoginHolder;
import it.rcs.verticali.model.Subscription;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.model.TextValue;
import it.rcs.verticali.util.AppUtils;
import it.rcs.verticali.util.AppUtils.Navigation.OpenType;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Metodi per determinare se, per un certo livello di sottoscrizioni, un item di contenuto è accessibile.
 * <p/>
 * Per i soli metered, si tratta di controllare se e' aperto da meno di 20 volte nell'arco di un mese e dal
 * primo accesso consentito.
 */
public final class MembershipMeter {

    // variabile utilizzata per contare i 30 giorni
    // 24 h * 60min * 60sec * 1000 millis = 86.400.000
    final long dayMillis = 24 * 60 * 60 * 1000;

    /**
     * Renaming these files abandons meter state already saved under the old names.
     */
    private final String startTimeFileName = "fm3igmk4oi.dat";
    private final String meteredIdsFileName = "inag985.dat";

    private Context context;
    private ValueHolder<LoginHolder> userManager;
    private StorageManager credentialsManager;
    private LogManager logManager;
    /**
     * Handler() binds to the looper of the thread that builds this object, and it throws if that
     * thread has none.
     */
    private Handler handler = new Handler();
    private long meterStartTime;
    private Set<String> meteredContentIds;
    private String pendingContentId;

    protected MembershipMeter(Context context) {

        this.context = context;
        this.logManager = (LogManager) AppContext.getInstance()
            .getComponentRegistry()
            .getComponent("belnoDexPlatformLogManager");

        this.userManager = (ValueHolder) AppContext.getInstance()
            .getComponentRegistry()
            .getComponent("belnoDexPlatformUserManager");

        this.credentialsManager = (StorageManager) AppContext.getInstance()
            .getComponentRegistry()
            .getComponent("belnoDexPlatformStoreCredentialsManager");

    }

    /**
     * Saves what evaluateMeteredAccess only recorded in memory. Only one id is pending at a time,
     * so a second evaluation before this call replaces the first.
     */
    public void commitPendingMeter() {

        if (pendingContentId != null) {
            try {
                // prende la lista dal file
                if (meteredContentIds == null) {
                    meteredContentIds = readMeteredIds();
                    if (meteredContentIds == null) {
                        meteredContentIds = new HashSet<String>();
                    }
                }

                // aggiunge l'id del nuovo contenuto
                logManager.log("TAG_MEMBERSHIP", "adding current contentId: " + pendingContentId + " for metering");
                meteredContentIds.add(pendingContentId);
                writeMeteredIds();

                // se è il primo accesso impostiamo la data di avvio
                if (meterStartTime != 0) {
                    writeStartTime();

                    // resetto la variabile
                    meterStartTime = 0;
                }
            } catch (NetworkException e) {
                logManager.logError("TAG_PRODUCT", e);
            } catch (RequestException e) {
                logManager.logError("TAG_PRODUCT", e);
            }

            // resettiamo il pending id
            pendingContentId = null;
        }
    }

    /**
     * Counts distinct content ids after the query and the platform prefix are stripped, so
     * reopening the same item never uses a further credit. The config values must be integers,
     * because parseInt failures are not caught. A read error falls through to OPEN_SUBSCRIPTION.
     */
    private OpenType evaluateMeteredAccess(String contentId) {
        try {

            // se è null il contenuto è aperto
            if (contentId == null) {
                logManager.log("TAG_MEMBERSHIP", "contentID is null ==> OPEN");
                return OpenType.OPEN;
            }

            // tolgo query per un corretto funzionamento
            contentId = UrlStringUtils.stripQuery(contentId);

            // fa lo strip relativo che in questo caso serve per eliminare il prefisso del pdeip
            final String evaluateId = PathTranslator.getInstance()
                .translate(contentId, PlatformState.getInstance()
                    .getPdeip());

            // vediamo se la data di partenza è già stata impostata
            final Long savedStartTime = readStartTime();

            // Se è il primo accesso impostiamo il tempo attuale come idicatore per vedere se può essere aperto
            if (savedStartTime == null) {

                logManager.log("TAG_MEMBERSHIP", "first meter for: " + evaluateId + ". ==> OPEN");

                // impostiamo il pending contentId
                pendingContentId = evaluateId;

                meterStartTime = System.currentTimeMillis();

                return OpenType.OPEN;
            }

            // leggo dal config se cè il valore della metered, se non c'è ho il valore di default che
            // consente 30 giorni
            final String configDays = PlatformState.getInstance()
                .getConfigProp("meteredCountDays");
            final int days;
            if (configDays != null) {
                days = Integer.parseInt(configDays);
                logManager.log("TAG_MEMBERSHIP", "select remote meter period days: " + configDays);
            } else {
                days = 30;
                logManager.log("TAG_MEMBERSHIP", "select default meter period days: " + configDays);
            }

            final long currentTime = System.currentTimeMillis();

            // Se sono passati meno di 30 gg posso accedere e verifichiamo quanti oggetti posso aprire
            if (currentTime - savedStartTime < days * dayMillis) {
                logManager.log("TAG_MEMBERSHIP", "current time less than meter end time");

                // prende la lista dal file
                if (meteredContentIds == null) {
                    meteredContentIds = readMeteredIds();
                    if (meteredContentIds == null) {
                        meteredContentIds = new HashSet<String>();
                    }
                }

                // verifico se ho delle condizioni per aprire o no
                final String meteredCountStr = PlatformState.getInstance()
                    .getConfigProp("meteredCount");

                int meteredCount;

                if (meteredCountStr == null) {
                    logManager.log("TAG_MEMBERSHIP", "default max meter counter");
                    // mette il valore del default
                    meteredCount = 20;
                } else {
                    logManager.log("TAG_MEMBERSHIP", "remote max meter counter");
                    meteredCount = Integer.parseInt(meteredCountStr);
                }

                // se ho ancora meteri disponibili posso aprire il content
                if (meteredContentIds.size() < meteredCount) {

                    logManager.log("TAG_MEMBERSHIP", "credits available: consumed " + meteredContentIds.size() + " on " + meteredCount);

                    // se non l'avevo mai aperto devo aggiungerlo allo storico e poi salvare il file
                    if (!meteredContentIds.contains(evaluateId)) {
                        logManager.log("TAG_MEMBERSHIP", "first metering for contentId: " + evaluateId);
                        pendingContentId = evaluateId;
                    }

                    logManager.log("TAG_MEMBERSHIP", "contentId: " + evaluateId + " already metered ==> OPEN");
                    return OpenType.OPEN;
                }

                // se non ho delle condizioni posso aprire l'articolo solo se l'ho già fatto
                if (meteredContentIds.contains(evaluateId)) {
                    logManager.log("TAG_MEMBERSHIP", "no credits available but contentId already metered ==> OPEN");
                    return OpenType.OPEN;
                }

                logManager.log("TAG_MEMBERSHIP", "no credits available ==> OPEN SUBSCRIPTION");
                return OpenType.OPEN_SUBSCRIPTION;
            } else {

                // resettiamo il meter
                resetMeter(currentTime);
                // devo impostare il pending contentid
                pendingContentId = evaluateId;

                logManager.log("TAG_MEMBERSHIP", "reset metered counter ==> OPEN");
                return OpenType.OPEN;
            }
        } catch (NetworkException e) {
            logManager.logError("TAG_PRODUCT", e);
        }
        return OpenType.OPEN_SUBSCRIPTION;
    }

    /**
     * The order of checks sets precedence: a required login comes first, then any owned pid, then
     * the metered product, then the free product. activePidMembers must be non-null when both
     * strings are set. The metered pid is matched ignoring case but the free pid is not.
     */
    public OpenType resolveAccess(String contentId, String priceType, String registration, List<String> activePidMembers) {

        // ad ora devo controlare qual'è la priceType del contenuto e se il singolo user ha almeno uno dei pid
        if (priceType != null && registration != null) {
            // caso metered o free
            if (Boolean.parseBoolean(registration) && !userManager.hasValue()) {
                logManager.log("TAG_MEMBERSHIP", "registered: true and user not logged ==> OPEN LOGIN");
                return OpenType.OPEN_LOGIN;
            }

            final String[] pidsValues = priceType.split(",");
            boolean valid = false;
            boolean metered = false;
            for (String pidValue : pidsValues) {
                if (activePidMembers.contains(pidValue)) {
                    valid = true;
                }
                if (pidValue.equalsIgnoreCase(PlatformState.getInstance()
                    .getConfigProp("productMetered"))) {
                    metered = true;
                }
            }

            // controlla se l'user ha almeno un priceType valido
            if (valid) {
                logManager.log("TAG_MEMBERSHIP", "user has required pid ==> OPEN");
                return OpenType.OPEN;
            } else if (metered) {
                logManager.log("TAG_MEMBERSHIP", "user hasn't valid pid but has valid meter condition ==> EVALUATE");
                return evaluateMeteredAccess(contentId);
            } else {
                // controlla se c'è il prodotto free
                for (String pidValue : pidsValues) {
                    if (pidValue.equals(PlatformState.getInstance()
                        .getConfigProp("productFree"))) {
                        logManager.log("TAG_MEMBERSHIP", "free product ==> OPEN");
                        return OpenType.OPEN;
                    }
                }
            }
        } else {
            logManager.log("TAG_MEMBERSHIP", "missing priceType and registered ==> OPEN");
            return OpenType.OPEN;
        }

        logManager.log("TAG_MEMBERSHIP", "default case ==> OPEN SUBSCRIPTION");

        return OpenType.OPEN_SUBSCRIPTION;
    }

    // Numero di contenuti già conteggiati dal meter
    public String getMeteredCount() {
        // Reads the stored set, so a pending id is not counted yet. Any read error reports "0".
        try {
            final Set<String> ids = readMeteredIds();
            if (ids != null) {
                return String.valueOf(ids.size());
            }
        } catch (NetworkException e) {
            logManager.logError("TAG_PRODUCT", e);
        }
        return "0";
    }

    // Verifica se la sottoscrizione è abilitata
    public boolean hasEntitlement(String pid, Subscriptions subscriptions) {
        // A null pid matches nothing. Each subscription's pid must be non-null.
        if (subscriptions != null) {
            final List<Subscription> allSubscriptions = subscriptions.getSubscriptions();
            if (allSubscriptions != null) {
                for (Subscription sub : allSubscriptions) {
                    if (sub.getPid()
                        .equalsIgnoreCase(pid) && SubscriptionManager.isEntryActive(sub)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determina l'accesso al content item (articolo, ecc.) in base al tipo di sottoscrizione richiesta e
     * notifica il risultato al callback.
     */
    public void openContent(final String id, final String price_type, final String registration, final AccessCallback callback, Subscriptions subs, KeyList subsCfg, Subscriptions expiredSubs, String todayDate) {
        logManager.log("TAG_MEMBERSHIP", "open content: " + id + ", pt: " + price_type + ", registered: " + registration);

        // Content with no price type or registration flag is always open.
        if (price_type == null || registration == null) {
            postResult(callback, OpenType.OPEN);
        } else {

            // Ottiene la lista delle sottoscrizioni attualmente attive contenute nel payload
            // mantiene anche un elenco testuale da usare nei logs
            final StringBuilder activePidsText = new StringBuilder();
            final List<String> activePidMembers = new ArrayList<String>();
            if (subs != null && subs.getSubscriptions()
                .size() > 0) {

                for (Subscription sub : subs.getSubscriptions()) {
                    // Only subscriptions flagged as accessible count. Every configured key is
                    // added below without any check.
                    if (sub.isCanAccess()) {
                        activePidMembers.add(sub.getPid());

                        activePidsText.append(sub.getPid());
                        activePidsText.append(",");
                    }
                }
            }

            if (subsCfg != null && subsCfg.getKeys()
                .size() > 0) {

                for (TextValue val : subsCfg.getKeys()) {
                    activePidMembers.add(val.getText());

                    activePidsText.append(val.getText());
                    activePidsText.append(",");
                }
            }

            // Expects todayDate to be non-null with at least 8 characters in yyyyMMdd form, and
            // expiredSubs to be non-null whenever todayDate is not empty.
            if (todayDate.length() > 0) {
                int year = Integer.parseInt(todayDate.substring(0, 4));
                int month = Integer.parseInt(todayDate.substring(4, 6));
                int day = Integer.parseInt(todayDate.substring(6, 8));

                // GregorianCalendar months start at 0. endDate is the start of that day in the
                // default time zone.
                GregorianCalendar todayEndTime = new GregorianCalendar(year, month - 1, day);
                Date endDate = todayEndTime.getTime();
                SimpleDateFormat dateFormat = AppUtils.DateFormats.newDateFormat();

                if (expiredSubs.getSubscriptions() != null && expiredSubs.getSubscriptions()
                    .size() > 0) {
                    for (Subscription sub : expiredSubs.getSubscriptions()) {
                        try {
                            Date startDate = dateFormat.parse(sub.getStartDate());
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(startDate);
                            cal.add(Calendar.MONTH, -1);
                            Date minusMonths = cal.getTime();
                            Date endTime = dateFormat.parse(sub.getExpirationDate());
                            // An expired subscription counts while today falls strictly between
                            // one month before its start and its expiration. Every requested price
                            // type except "DE" is then added as owned, so resolveAccess returns
                            // OPEN unless login is required first.
                            if (endDate.before(endTime) && endDate.after(minusMonths)) {
                                for (String val : price_type.split(",")) {
                                    if (!val.equals("DE")) {
                                        activePidMembers.add(val);
                                        activePidsText.append(val);
                                        activePidsText.append(",");
                                    }
                                }
                            }

                        } catch (ParseException e) {
                            Log.e("ERR", "Expired Subscription dates invalid");
                        }
                    }
                }
            }

            logManager.log("TAG_MEMBERSHIP", "active subscriptions " + activePidsText.toString());

            postResult(callback, resolveAccess(id, price_type, registration, activePidMembers));
        }
    }

    /**
     * The result always arrives later on the handler's thread, even for OPEN. A null callback
     * drops it.
     */
    private void postResult(final AccessCallback callback, final OpenType type) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAccessResult(type);
                }
            });
        }
    }

    /**
     * Only the external files are deleted. The internal objects stay.
     */
    public void clearMeterFiles() {
        if (Environment.getExternalStorageState()
            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

            new File(Environment.getExternalStorageDirectory(), startTimeFileName).delete();
            new File(Environment.getExternalStorageDirectory(), meteredIdsFileName).delete();
        }
    }

    /**
     * The store is picked by the mount state at each call. The external file and the internal
     * object are separate, so a state change between a write and a read shows different data.
     */
    private Long readStartTime() throws NetworkException {

        if (Environment.getExternalStorageState()
            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            final File metersFile = new File(Environment.getExternalStorageDirectory(), startTimeFileName);
            return (Long) FsUtils.readExternalObject(context, metersFile.getAbsolutePath(), true);
        } else {
            return (Long) FsUtils.readInternalObject(context, "digitalMeterStartTime");
        }
    }

    private Set<String> readMeteredIds() throws NetworkException {

        if (Environment.getExternalStorageState()
            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            final File metersFile = new File(Environment.getExternalStorageDirectory(), meteredIdsFileName);
            return (Set<String>) FsUtils.readExternalObject(context, metersFile.getAbsolutePath(), true);
        } else {
            return (Set<String>) FsUtils.readInternalObject(context, "digitalMeterFilename");
        }
    }

    private void writeStartTime() throws RequestException {
        if (Environment.getExternalStorageState()
            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            final File metersFile = new File(Environment.getExternalStorageDirectory(), startTimeFileName);
            FsUtils.writeExternalObject(context, metersFile.getAbsolutePath(), meterStartTime, true);
        } else {
            FsUtils.writeInternalObject(context, "digitalMeterStartTime", meterStartTime);
        }
    }

    private void writeMeteredIds() throws RequestException {
        if (Environment.getExternalStorageState()
            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            final File metersFile = new File(Environment.getExternalStorageDirectory(), meteredIdsFileName);
            FsUtils.writeExternalObject(context, metersFile.getAbsolutePath(), (Serializable) meteredContentIds, true);
        } else {
            FsUtils.writeInternalObject(context, "digitalMeterFilename", meteredContentIds);
        }
    }

    public boolean isWithinMeterPeriod(long currentTime) {
        // leggo dal config se cè il valore della metered, se non c'è ho il valore di default che
        // consente 30 giorni
        final String configDays = PlatformState.getInstance()
            .getConfigProp("meteredCountDays");
        final int days;
        if (configDays != null) {
            days = Integer.parseInt(configDays);
            logManager.log("TAG_MEMBERSHIP", "select remote meter period days: " + configDays);
        } else {
            days = 30;
            logManager.log("TAG_MEMBERSHIP", "select default meter period days: " + configDays);
        }

        // No stored start means no period has begun yet, which counts as inside. A read error
        // counts as outside.
        try {
            if (readStartTime() != null) {
                return (currentTime - readStartTime()) < (days * dayMillis);
            } else {
                return true;
            }
        } catch (NetworkException e) {
            logManager.logError("TAG_MEMBERSHIP", e);
            return false;
        }
    }

    /**
     * Expects a start time to be already stored, because unboxing a null from readStartTime would
     * throw NullPointerException, and only the two checked exceptions are caught. Clears and
     * writes the id set but not the start time.
     */
    public void resetMeter(long currentTime) {

        try {
            // calcola il tempo passato dal momento di inizio
            long currentMeterTime = currentTime - readStartTime();

            // Uso il valore del default o quello del config
            final int days;
            final String configDays = PlatformState.getInstance()
                .getConfigProp("meteredCountDays");
            if (configDays != null) {
                days = Integer.parseInt(configDays);
                logManager.log("TAG_MEMBERSHIP", "select remote meter period days: " + configDays);
            } else {
                days = 30;
                logManager.log("TAG_MEMBERSHIP", "select default meter period days: " + configDays);
            }

            // riallinea la data di inizio sottraendo al tempo attuale i giorni passati nel periodo corrente
            meterStartTime = (long) (currentTime - (((float) (currentMeterTime / dayMillis) % days) * dayMillis));

            // puliamo la lista dei metering id
            if (meteredContentIds != null) {
                meteredContentIds.clear();
            }

            writeMeteredIds();
        } catch (NetworkException e) {
            logManager.logError("TAG_MEMBERSHIP", e);
        } catch (RequestException e) {
            logManager.logError("TAG_MEMBERSHIP", e);
        }

    }

    /**
     * Invoked through postResult, never directly from openContent.
     */
    public interface AccessCallback {

        void onAccessResult(OpenType type);

    }

}
