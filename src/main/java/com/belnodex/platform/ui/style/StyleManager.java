/*
 * Keeps the app's UI style settings in one process-wide instance and resolves each lookup through
 * layers: built-in defaults, then the top-level entries of an applied StyleDto, then, for group
 * lookups, the entries of the group with the given id. A StyleDto comes either from the XML at the
 * configured appUiUrl, which is parsed, applied and stored as appUiDto, or from that stored copy
 * when there is no connection or loadOfflineAppUi is called. Until applyStyle runs, lookups see
 * only the defaults. Image-backed pressed states are built by loading two URIs taken from style
 * entries and combining them once both arrive.
 */
package com.belnodex.platform.ui.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.EntryGroupDto;
import com.belnodex.platform.model.dto.ui.StyleDto;
import com.belnodex.platform.net.RequestCallback;
import com.belnodex.platform.net.RequestQueue;
import com.belnodex.platform.net.http.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belnodex.platform.net.request.BaseRequest;
import com.belnodex.platform.storage.StoredFileManager;
import com.belnodex.platform.ui.style2.ViewStyles;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.XmlDtoReader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StyleManager {

    private static Object lock = new Object();
    /**
     * Fallback for color lookups whose key has no default; getValue does not use it.
     */
    private final String defaultColor = "#000000";
    private static StyleManager instance = null;
    /**
     * Starts empty and is replaced as a whole by applyStyle, so top-level entries from an earlier
     * style do not survive a new one.
     */
    private Map<String, String> styleValues = new LinkedHashMap<String, String>();
    /**
     * Keyed by group id; applyStyle adds and replaces entries here but never clears them, so
     * groups from an earlier style stay until the same id arrives again.
     */
    private Map<String, EntryGroupDto> menuGroups = new LinkedHashMap<String, EntryGroupDto>();
    private Map<String, EntryGroupDto> navigationGroups = new LinkedHashMap<String, EntryGroupDto>();
    /**
     * Filled once by the constructor; some keys hold null, which still counts as present for
     * containsKey.
     */
    private Map<String, String> defaultStyles = new HashMap<String, String>();


    private StyleManager() {
        loadDefaults();
    }

    /**
     * Creates the instance on first call; the lock is taken only while no instance exists, and the
     * second null check stops two threads that both passed the first one from each building an
     * instance.
     */
    public static StyleManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StyleManager();
                }
            }
        }
        return instance;
    }

    /**
     * The online branch returns at once and finishes on the request callback; the offline branch
     * applies the stored style before returning. Both broadcast that the UI is available, but the
     * offline branch does so only when stored files are initialized and reading succeeds.
     */
    public void downloadAppUi() {
        Logger.log("TAG_FRONT_END", "DOWNLOADING APP UI FILE");
        if (NetworkUtils.isConnected(AppContext.getInstance().getApplicationContext())) {
            String appUrl = PlatformState.getInstance().getConfigProp("appUiUrl");
            RequestQueue.getInstance().submit(appUrl, new RequestCallback() {
                @Override
                public void onProgress(int progressPercent) {
                    Logger.log("TAG_FRONT_END", "APP UI DOWNLOADED WITH ERROR " + progressPercent);
                }

                @Override
                public void onError(Throwable e) {
                    Logger.log("TAG_FRONT_END", "APP UI DOWNLOADED WITH ERROR " + e.getMessage());
                    Logger.logException("TAG_FRONT_END", e);
                }

                @Override
                public void onResponse(BaseRequest.DownloadResult result) {

                    try {
                        byte[] fileContent = result.readBody();
                        // parseAppUi applies and stores the style, then rethrows any failure, so
                        // the rest of this block is skipped and the error is logged here.
                        parseAppUi(fileContent);
                        FsUtils.noOp(result.getFilePath());

                    } catch (Exception e) {
                        Logger.logException("TAG_FRONT_END", e);
                    }
                    // Outside the try, so listeners are notified even when the download could not
                    // be parsed; they then see the previously applied style or the defaults.
                    new PlatformBroadcaster(AppContext.getInstance().getApplicationContext()).notifyUiAvailable();
                }
            });
        } else {

            if (StoredFileManager.isInitialized(AppContext.getInstance().getApplicationContext())) {
                try {
                    applyStyle(StoredFileManager.readObject(AppContext.getInstance().getApplicationContext(), "appUiDto", StyleDto.class));
                    new PlatformBroadcaster(AppContext.getInstance().getApplicationContext()).notifyUiAvailable();
                } catch (NetworkException e) {
                    Logger.logException("TAG_FRONT_END", e);
                }
            }
        }

    }

    /**
     * Later layers win: the default (or #000000), then the top-level style entry, then the menu
     * group's entry. For example, ui.menu.group.text.color gives #6B6B6B by default, a style entry
     * of #FFFFFF replaces it, and an entry of #00FF00 in group g1 replaces that when groupKey is
     * g1. Color.parseColor throws IllegalArgumentException for values it cannot read, such as
     * normal or 30 kept under non-color keys.
     */
    public int getGroupColor(String groupKey, String key) {
        String color = null;
        if (defaultStyles.containsKey(key)) {
            color = defaultStyles.get(key);
        } else {
            color = defaultColor;
        }

        if (styleValues.containsKey(key)) {
            color = styleValues.get(key);
        }
        EntryGroupDto group = menuGroups.get(groupKey);

        if (group != null && group.getEntries().containsKey(key)) {
            color = group.getEntries().get(key);
        }

        int intColor = Color.parseColor(color);
        return intColor;
    }

    /**
     * Same layering as getGroupColor, but the last layer comes from the navigation groups, which
     * applyStyle fills from the style's sections.
     */
    public int getNavigationColor(String groupKey, String key) {
        String color = null;
        if (defaultStyles.containsKey(key)) {
            color = defaultStyles.get(key);
        } else {
            color = defaultColor;
        }

        if (styleValues.containsKey(key)) {
            color = styleValues.get(key);
        }
        EntryGroupDto group = navigationGroups.get(groupKey);

        if (group != null && group.getEntries().containsKey(key)) {
            color = group.getEntries().get(key);
        }

        int intColor = Color.parseColor(color);
        return intColor;
    }

    /**
     * Both keys must be found in the same layer: a pair in the navigation group replaces a pair
     * from the top-level entries, and defaults are not consulted. The values are used as image
     * URIs; if neither layer has both, nothing is loaded and the view keeps its image.
     */
    public void loadGradientIntoView(String groupKey, String keyPressedStart, String keyPressedEnd, ImageView view) {
        String startColor = null;
        String endColor = null;

        if (styleValues.containsKey(keyPressedStart) && styleValues.containsKey(keyPressedEnd)) {
            startColor = styleValues.get(keyPressedStart);
            endColor = styleValues.get(keyPressedEnd);
        }

        EntryGroupDto group = navigationGroups.get(groupKey);
        if (group != null && group.getEntries().containsKey(keyPressedStart) && group.getEntries().containsKey(keyPressedEnd)) {
            startColor = group.getEntries().get(keyPressedStart);
            endColor = group.getEntries().get(keyPressedEnd);
        }

        if (startColor != null && endColor != null) {
            DualImageListener dualImageListener = new DualImageListener(view, startColor, endColor);
            // Both loads share one listener, which sets the view's drawable only once it can build
            // the pressed selector, so completion order does not matter.
            ImageLoader.getInstance().loadImage(startColor, dualImageListener);
            ImageLoader.getInstance().loadImage(endColor, dualImageListener);
        }

    }

    /**
     * Looks only at navigation groups, with no default or top-level fallback, and returns null
     * when the group or key is missing.
     */
    public String getGroupValue(String groupKey, String key) {
        String value = null;
        EntryGroupDto group = navigationGroups.get(groupKey);

        if (group != null && group.getEntries().containsKey(key)) {
            value = group.getEntries().get(key);
        }
        return value;
    }


    /**
     * Later puts replace earlier ones for the same key, so ui.menu.section.background.color and
     * ui.menu.section.selected.background.color end up as #FFFFFF.
     */
    private void loadDefaults() {
        defaultStyles.put("ui.menu.background.color", "#2B2B2B");
        defaultStyles.put("ui.menu.group.righticon.smartphone", null);
        defaultStyles.put("ui.menu.group.righticon.tablet", null);
        defaultStyles.put("ui.menu.group.background.color", "#000000");
        defaultStyles.put("ui.menu.group.selected.background.color", "#FF0000");
        defaultStyles.put("ui.menu.group.separator.color", "#808080");
        defaultStyles.put("ui.menu.group.text.color", "#6B6B6B");
        defaultStyles.put("ui.menu.group.text.selected.color", "#FFCC00");
        defaultStyles.put("ui.menu.group.text.style", "normal");
        defaultStyles.put("ui.menu.group.text.selected.style", "normal");
        defaultStyles.put("ui.menu.group.text.alignment", "center");
        defaultStyles.put("ui.menu.group.height.row", "30");
        defaultStyles.put("ui.menu.section.righticon.smartphone", null);
        defaultStyles.put("ui.menu.section.righticon.tablet", null);
        defaultStyles.put("ui.menu.section.background.color", "#000000");
        defaultStyles.put("ui.menu.section.selected.background.color", "#FF0000");
        defaultStyles.put("ui.menu.section.separator.color", "#2B2B2B");
        defaultStyles.put("ui.menu.section.text.color", "#000000");
        defaultStyles.put("ui.menu.section.text.selected.color", "#FFCC00");
        defaultStyles.put("ui.menu.section.text.style", "normal");
        defaultStyles.put("ui.menu.section.text.selected.style", "normal");
        defaultStyles.put("ui.menu.section.text.alignment", "center");
        defaultStyles.put("ui.menu.section.icon.url", "newspaper.png");
        defaultStyles.put("ui.menu.section.selected.icon.url", "newspaper.png");
        defaultStyles.put("ui.menu.section.height.row", "30");
        defaultStyles.put("ui.loading.background.color", "#E8E8E8");
        defaultStyles.put("ui.loading.activity.indicator.color", "#123456");
        defaultStyles.put("ui.navigationbar.background.color", "#FFFFFF");
        defaultStyles.put("ui.navigationbar.text.color", "#666666");
        defaultStyles.put("ui.navigationbar.leftside.entry.limit", "2");
        defaultStyles.put("ui.navigationbar.rightside.entry.limit", "2");
        defaultStyles.put("ui.menu.section.background.color", "#FFFFFF");
        defaultStyles.put("ui.menu.section.selected.background.color", "#FFFFFF");
        defaultStyles.put("smartphone.scrollDirection.horizontal", "YES");
        defaultStyles.put("tablet.scrollDirection.horizontal", "NO");

    }

    /**
     * Top-level entries are taken over from the DTO's map, while groups and sections are merged
     * into the existing maps by id, so a later style with the same id replaces that group.
     */
    public void applyStyle(StyleDto styleDto) {
        this.styleValues = styleDto.getDefaultEntries();
        List<EntryGroupDto> menuGroups = styleDto.getGroups();
        for (EntryGroupDto menuGroup : menuGroups) {
            this.menuGroups.put(menuGroup.getId(), menuGroup);
        }
        List<EntryGroupDto> navigationGroups = styleDto.getSections();
        for (EntryGroupDto navigationGroup : navigationGroups) {
            this.navigationGroups.put(navigationGroup.getId(), navigationGroup);
        }
    }

    /**
     * Only two layers: the default (or #000000), then the top-level style entry; group entries are
     * not consulted.
     */
    public int getColor(String key) {
        String color = null;
        if (defaultStyles.containsKey(key)) {
            color = defaultStyles.get(key);
        } else {
            color = defaultColor;
        }

        if (styleValues.containsKey(key)) {
            color = styleValues.get(key);
        }

        int intColor = Color.parseColor(color);
        return intColor;
    }

    /**
     * Returns null when neither the defaults nor the style have the key, or when the winning value
     * is a stored null.
     */
    public String getValue(String key) {

        String value = null;
        if (defaultStyles.containsKey(key)) {
            value = defaultStyles.get(key);

        }
        if (styleValues.containsKey(key)) {
            value = styleValues.get(key);
        }

        return value;
    }


    /**
     * A value matching YES in any case gives Horizontal; anything else, including null, gives
     * Vertical. With the defaults alone a smartphone scrolls horizontally (YES) and a tablet
     * vertically (NO); a device reported as neither also gets Vertical.
     */
    public PagerFragmentFactory.Orientation getScrollDirection(Context context) {
        if (DeviceUtils.isSmartphone(context)) {
            String smartphoneScroll = getValue("smartphone.scrollDirection.horizontal");
            if ("YES".equalsIgnoreCase(smartphoneScroll)) {
                return PagerFragmentFactory.Orientation.Horizontal;
            } else {
                return PagerFragmentFactory.Orientation.Vertical;
            }
        } else if (DeviceUtils.isTablet(context)) {
            String tabletScroll = getValue("tablet.scrollDirection.horizontal");
            if ("YES".equalsIgnoreCase(tabletScroll)) {
                return PagerFragmentFactory.Orientation.Horizontal;
            } else {
                return PagerFragmentFactory.Orientation.Vertical;
            }
        }

        return PagerFragmentFactory.Orientation.Vertical;


    }

    /**
     * Synchronous and sends no broadcast; a null stored object leaves the current style unchanged,
     * and the success line is still logged.
     */
    public void loadOfflineAppUi() {
        Logger.log("TAG_FRONT_END", "LOADING OFFLINE APP UI");
        try {
            StyleDto styleDto = StoredFileManager.readObject(AppContext.getInstance().getApplicationContext(), "appUiDto", StyleDto.class);
            if (styleDto != null) {
                applyStyle(styleDto);
            }
            Logger.log("TAG_FRONT_END", "OFFLINE APP UI LOADED SUCCESSFULLY");
        } catch (NetworkException e) {
            Logger.log("TAG_FRONT_END", "LOADING OFFLINE APP UI WITH ERROR " + e.getMessage());
            Logger.logException("TAG_FRONT_END", e);
        }

    }


    /**
     * The style is applied before it is written, so a failed write still leaves it active in
     * memory while the exception goes back to the caller.
     */
    private void parseAppUi(byte[] fileContent) throws Exception {
        Logger.log("TAG_FRONT_END", "PARSING APP UI FILE");
        try {
            StyleDto styleDto = XmlDtoReader.parseXml(StyleDto.class, fileContent);
            applyStyle(styleDto);
            StoredFileManager.writeObject(AppContext.getInstance().getApplicationContext(), "appUiDto", styleDto);
            Logger.log("TAG_FRONT_END", "APP UI PARSED WITH SUCCESS");
        } catch (Exception e) {
            Logger.log("TAG_FRONT_END", "APP UI FILE WITH ERROR " + e.getMessage());
            Logger.logException("TAG_FRONT_END", e);
            throw e;
        }
    }

    // Collects both images and sets them on the view once both are available
    private class DualImageListener implements ImageLoadingListener {

        private ImageView targetView;
        private String firstUrl;
        private String secondUrl;
        private Bitmap firstBitmap;
        private Bitmap secondBitmap;

        public DualImageListener(ImageView targetView, String firstUrl, String secondUrl) {
            this.targetView = targetView;
            this.firstUrl = firstUrl;
            this.secondUrl = secondUrl;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            Logger.log("TAG_FRONT_END", "onLoadingStarted " + imageUri);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason reason) {
            Logger.log("TAG_FRONT_END", "onLoadingFailed " + imageUri);
        }

        /**
         * The URI is matched case-insensitively against the first URI before the second, so when
         * both URIs are the same every completion fills firstBitmap only.
         */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            Logger.log("TAG_FRONT_END", "onLoadingComplete " + imageUri);
            if (imageUri.equalsIgnoreCase(this.firstUrl)) {
                this.firstBitmap = loadedImage;
            } else if (imageUri.equalsIgnoreCase(this.secondUrl)) {
                this.secondBitmap = loadedImage;
            }

            // Runs after each completion; with two distinct URIs the first completion changes
            // nothing and the second sets the drawable. A failed or cancelled load only logs,
            // leaving the view as it was.
            applyGradient();


        }

        private void applyGradient() {
            if (firstBitmap != null && secondBitmap != null) {

                BitmapDrawable startDrawable = new BitmapDrawable(AppContext.getInstance().getApplicationContext().getResources(), firstBitmap);
                BitmapDrawable endDrawable = new BitmapDrawable(AppContext.getInstance().getApplicationContext().getResources(), secondBitmap);
                StateListDrawable drawable = ViewStyles.createPressedSelector(startDrawable, endDrawable);
                targetView.setImageDrawable(drawable);
            } else if (firstUrl.equalsIgnoreCase(secondUrl)) {

                Bitmap thirdBitmap = firstBitmap;
                if (thirdBitmap == null) {
                    thirdBitmap = secondBitmap;
                }
                BitmapDrawable thirdDrawable = new BitmapDrawable(AppContext.getInstance().getApplicationContext().getResources(), thirdBitmap);
                StateListDrawable drawable = ViewStyles.createPressedSelector(thirdDrawable, thirdDrawable);
                targetView.setImageDrawable(drawable);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            Logger.log("TAG_FRONT_END", "onLoadingCancelled " + imageUri);
        }

    }


}
