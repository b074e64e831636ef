/*
 * Builds Google Ad Manager banners, interstitials and HTML GPT tags from a JSON mapping of pages,
 * positions and sizes. initialize must run first: it fills a PlacementRegistry and a
 * SlotSizeRegistry from the JSON and draws a random session slot. Each load or tag method then
 * asks the placement registry for a device-specific ad unit prefix and appends the slot name. It
 * takes the allowed sizes from the size registry and sends the same targeting keys, including the
 * session slot. The session slot is drawn again each time the app's UI goes to the background.
 */
package it.rcs.verticali.ads;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.belnodex.platform.logging.Logger;

public class DfpManager {

    private Context context;

    private SlotSizeRegistry sizeRegistry;
    private PlacementRegistry placementRegistry;

    /**
     * Sent as SurroundingSession targeting with every request and tag; -1 until pickSessionSlot
     * first runs, then a value in 1..maxSlots.
     */
    private int sessionSlot;

    /**
     * Upper bound of the session slot draw; 5 unless initialize is given a positive count.
     */
    private int maxSlots;

    public DfpManager(Context context) {
        this.context = context;

        this.placementRegistry = new PlacementRegistry();
        this.sizeRegistry = new SlotSizeRegistry();

        this.maxSlots = 5;
        this.sessionSlot = -1;
    }

    /**
     * The SIZES key holds the size tables and every other top-level key is a page identifier whose
     * object must carry both the tablet and smartphone placement fields. Both device variants are
     * stored whatever the current device is; the choice happens at lookup time. A null jsonString
     * skips parsing but still draws the session slot and registers the trim callback.
     */
    public void initialize(int slotCount, String jsonString) {

        // Zero or negative counts fall back to 5, which keeps Random.nextInt from receiving a
        // non-positive bound.
        this.maxSlots = (slotCount > 0) ? slotCount : 5;

        Configuration config = context.getResources().getConfiguration();
        // Screen size in dp, used by the size registry to drop sizes that do not fit: on a 360x640
        // dp screen a 320x50 size is kept and a 728x90 size is dropped.
        int deviceWidth = config.screenWidthDp;
        int deviceHeight = config.screenHeightDp;

        try {

            if (jsonString != null) {
                JSONObject root = new JSONObject(jsonString);

                Iterator<String> i = root.keys();
                while (i.hasNext()) {
                    String key = i.next();

                    if (key.equals("SIZES")) {
                        JSONObject sizeNode = root.getJSONObject("SIZES");
                        sizeRegistry.loadTabletSizes(sizeNode, deviceWidth, deviceHeight);
                        sizeRegistry.loadSmartphoneSizes(sizeNode, deviceWidth, deviceHeight);
                    } else {
                        // A key whose value is not an object, or that lacks position_tablet,
                        // pageName_tablet, position_smartphone or pageName_smartphone, throws
                        // JSONException here.
                        JSONObject placementNode = root.getJSONObject(key);
                        placementRegistry.parseTabletPlacement(key, placementNode);
                        placementRegistry.parseSmartphonePlacement(key, placementNode);
                    }

                }
            }

            Logger.log("GoogleDFP", "Google DFP Manager initialized");
            Logger.log("GoogleDFP", "==============================");
            Logger.log("GoogleDFP", "slotsCount = " + slotCount);
            Logger.log("GoogleDFP", "ADV Mappings Loaded = " + placementRegistry.countTabletPlacements());
            pickSessionSlot();
            Logger.log("GoogleDFP", "==============================");

            // Draws the session slot again whenever the UI is hidden, so each return to the
            // foreground uses a new value. Each initialize call registers another callback.
            context.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    // Level 20 arrives when the app's UI is no longer visible (background)
                    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                        Logger.log("GoogleDFP", "Google DFP Manager background mode detected");
                        pickSessionSlot();
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }

                @Override
                public void onLowMemory() {

                }
            });

        } catch (JSONException e) {
            // Any JSONException ends the whole block. Keys after the failing one are not loaded,
            // pickSessionSlot is not called and the trim callback is not registered, so
            // sessionSlot keeps its previous value (-1 on first use).
            Logger.log("GoogleDFP", "Errore durante l'inizializzazione del Multitag ADV Mapping: " + e.getMessage());
        }

    }

    private void pickSessionSlot() {
        // Seleziono una sessionSlot casualmente
        Random random = new Random();
        // nextInt(maxSlots) yields 0..maxSlots-1, so the +1 gives 1..maxSlots; with maxSlots 5 the
        // slot is one of 1 to 5.
        sessionSlot = random.nextInt(maxSlots) + 1;

        Logger.log("GoogleDFP", "Current DFP surrounding session slot: " + sessionSlot);
    }

    /**
     * Returns a PublisherAdView that has already started loading. It returns null when the
     * placement registry has no prefix for pageName on this device type, or when slotName is not
     * among its positions. The caller must attach the view and gets load results through
     * adListener.
     */
    public PublisherAdView loadBanner(String pageName, String slotName, AdListener adListener) {
        Logger.log("GoogleDFP", "loadAdv: issueName = " + pageName + " || position = " + slotName + " || slot = " + sessionSlot);

        String slotCode = resolveAdUnitPrefix(pageName, slotName);

        PublisherAdView dfpPublisherAdView = null;

        if (slotCode != null) {

            // Creo l'adView
            dfpPublisherAdView = new PublisherAdView(context);

            dfpPublisherAdView.setAdListener(adListener);
            // The ad unit id is the resolved prefix followed directly by the slot name: prefix
            // "P/" and slot "position1" give "P/position1".
            dfpPublisherAdView.setAdUnitId(slotCode + slotName);
            // These are the sizes stored for slotName, already filtered by screen size when
            // initialize ran.
            dfpPublisherAdView.setAdSizes(getAdSizes(slotName));

            // Carico l'adv
            dfpPublisherAdView.loadAd(buildAdRequest());
        }

        // Restituisco la view creata

        return dfpPublisherAdView;

    }

    /**
     * Same lookup as loadBanner but for an interstitial, which takes no size list. The returned ad
     * starts loading at once, and the caller shows it once adListener reports it loaded.
     */
    public PublisherInterstitialAd loadInterstitial(String pageName, String slotName, AdListener adListener) {
        Logger.log("GoogleDFP", "loadInterstitial: issueName = " + pageName + " || position = " + slotName + " || slot = " + sessionSlot);

        String slotCode = resolveAdUnitPrefix(pageName, slotName);

        PublisherInterstitialAd dfpInterstitialAdView = null;

        if (slotCode != null) {

            // Creo l'adView
            dfpInterstitialAdView = new PublisherInterstitialAd(context);

            dfpInterstitialAdView.setAdListener(adListener);
            dfpInterstitialAdView.setAdUnitId(slotCode + slotName);

            // Carico l'adv
            dfpInterstitialAdView.loadAd(buildAdRequest());
        }

        // Restituisco la view creata
        return dfpInterstitialAdView;

    }

    /**
     * Returns an HTML snippet that loads GPT and renders the slot into a div, or null when the
     * page and slot do not resolve. callerPosition only names the div: "top" gives the id dfptop.
     */
    public String buildGptTag(String pageName, String slotName, String callerPosition) {
        Logger.log("GoogleDFP", "loadGPTTag: issueName = " + pageName + " || position = " + slotName + " || targetHTMLPosition = " + callerPosition + " || slot = " + sessionSlot);

        String slotCode = resolveAdUnitPrefix(pageName, slotName);
        String tag = null;

        if (slotCode != null) {
            String finalSlotCode = slotCode + slotName;
            String finalSizes = buildSizesJson(slotName);

            tag = buildGptScript(finalSlotCode, finalSizes, callerPosition);
        }

        return tag;

    }

    /**
     * The script destroys all existing slots before defining this one, so successive tags in one
     * page leave only the latest slot live. After rendering it calls notifyADVHeight with the
     * creative width and height, or with 0,0 for an empty slot, so the hosting page must define
     * that function.
     */
    private String buildGptScript(String slotCode, String sizes, String position) {
        String slotDivId = "dfp" + position;
        String ksg = getKsg();
        String kuid = getKuid();

        String scriptTag;

        // Inizio a comporre la stringa
        scriptTag = "<script async='async' src='https://www.googletagservices.com/tag/js/gpt.js'></script>";
        scriptTag += "<script>var googletag = googletag || {};googletag.cmd = googletag.cmd || [];</script>";
        scriptTag += "<div id='" + slotDivId + "'>";
        scriptTag += "<script>";
        scriptTag += "googletag.cmd.push(function() {";
        scriptTag += "googletag.destroySlots();";
        scriptTag += "googletag.defineSlot('" + slotCode + "', " + sizes + ", '" + slotDivId + "')";
        scriptTag += ".addService(googletag.pubads()).setCollapseEmptyDiv(true)";
        scriptTag += ".setTargeting('ExpandingADV','FALSE')";
        scriptTag += ".setTargeting('Gestione_AMP','FALSE')";
        scriptTag += ".setTargeting('Gestione_EXIT','FALSE')";
        // Same targeting values as buildAdRequest, so native and web ads carry the same
        // SurroundingSession.
        scriptTag += ".setTargeting('SurroundingSession','" + sessionSlot + "')";
        if (ksg != null)
            scriptTag += ".setTargeting('ksg','" + ksg + "')";
        if (kuid != null)
            scriptTag += ".setTargeting('kuid','" + kuid + "')";
        scriptTag += ";googletag.enableServices();";
        scriptTag += "googletag.pubads().addEventListener('slotRenderEnded', function(event) {if (!event.isEmpty) {notifyADVHeight(event.size[0],event.size[1]);} else {notifyADVHeight(0,0);}});";
        scriptTag += "googletag.display('" + slotDivId + "');";
        scriptTag += "});";
        scriptTag += "</script>";
        scriptTag += "</div>";

        return scriptTag;
    }

    /**
     * Produces the GPT size array: sizes 320x50 and 300x250 give [[320,50],[300,250]], and an
     * entry with no surviving sizes gives [].
     */
    private String buildSizesJson(String slotName) {
        String sizes = "";

        ArrayList<SlotSize> slotSizeArray = sizeRegistry.getSizes(context, slotName);

        for (int i=0; i<slotSizeArray.size(); i++) {
            SlotSize slotSize = slotSizeArray.get(i);

            sizes += "[" + slotSize.getWidth() + "," + slotSize.getHeight() + "]";

            // Puts a comma only between entries, never after the last one.
            if (i != slotSizeArray.size()-1)
                sizes += ",";
        }

        sizes = "[" + sizes + "]";

        return sizes;
    }

    /**
     * Same sizes as buildSizesJson, converted to AdSize objects for the native view.
     */
    private AdSize[] getAdSizes(String slotIdentifier) {
        ArrayList<SlotSize> slotSizeArray = sizeRegistry.getSizes(context, slotIdentifier);

        List<AdSize> dfpSizeArray = new ArrayList<>();
        for (SlotSize slotSize : slotSizeArray) {
            dfpSizeArray.add(new AdSize(slotSize.getWidth(), slotSize.getHeight()));
        }

        return dfpSizeArray.toArray(new AdSize[dfpSizeArray.size()]);
    }

    /**
     * The returned page name serves as the ad unit prefix; null means the ad is not configured for
     * this page and slot on the current device type.
     */
    private String resolveAdUnitPrefix(String pageName, String slotName) {
        return placementRegistry.resolvePageName(context, pageName, slotName);
    }

    /**
     * Built fresh for each load, so the current sessionSlot is read at request time; ksg and kuid
     * are added only when non-null.
     */
    private PublisherAdRequest buildAdRequest() {
        String ksg = getKsg();
        String kuid = getKuid();

        PublisherAdRequest.Builder request = new PublisherAdRequest.Builder();

        request.addCustomTargeting("ExpandingADV", "FALSE")
                .addCustomTargeting("Gestione_AMP", "FALSE")
                .addCustomTargeting("Gestione_EXIT", "FALSE")
                .addCustomTargeting("SurroundingSession", Integer.toString(sessionSlot));

        if (ksg != null)
            request.addCustomTargeting("ksg", ksg);

        if (kuid != null)
            request.addCustomTargeting("kuid", kuid);

        return request.build();
    }

    private String getKsg() {
        return null;
    }

    private String getKuid() {
        return null;
    }

}
