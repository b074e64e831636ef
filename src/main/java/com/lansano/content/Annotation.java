/*
 * Holds one interactive region of a page: its rectangle, its type, its target and a set of string
 * fields that describe how its content is reached. setAnnotationUrl sends a path, by type and play
 * state, either into the remote url or into the local layer, video or info fields. getAutoPlay
 * filters the stored auto-play flag through the global mode in PublicationManager. setSize derives
 * a scaled rectangle from the stored origin, so rect must be set first. All three constructors
 * give linkId "-1" and give playState and autoPlay "0".
 */
package com.lansano.content;

import android.graphics.RectF;

import com.lansano.config.PublicationManager;
import com.lansano.net.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class Annotation {
    public enum AnnotationMode { SEMPLICE, VICENDA }
    public enum AdvType {NOADV, ADVS, ADVP, PEDIA, VAIAPAG};

    private int pageIndex;
    private int pageNumber;
    private String text, parentId, annotationType, url, name;
    private String caption;
    private String target, category;
    private String ownerId;
    private int order,priority;
    private List<ItemInfo> objects;
    private String description;
    private String playState;
    private String layerDir = "";
    private String layerZip = "";
    private String layerName = "";
    private String videoUrl = "";
    private String videoName = "";
    private String infoName = "";
    private String infoDir = "";
    private String infoFile = "";
    private RectF rect;
    /**
     * Starts as an empty rectangle and is only ever replaced by a new one, so getScaledRect never
     * returns null.
     */
    private RectF scaledRect = new RectF(0,0,0,0);
    private boolean enabled;
    private boolean visible = false;

    private String legacyName;
    private String legacyType;
    private String legacyPath;
    private String file, tag, linkId;
    private List<RectF> rects;

    private AnnotationMode mode = AnnotationMode.SEMPLICE;
    private String autoPlay;
    private AdvType adType;


    public Annotation() {
        text = null;
        parentId = null;
        annotationType = null;
        url = null;
        name = null;
        legacyPath = null;
        legacyType = null;
        legacyName = null;
        caption = null;
        priority = 0;
        description = null;
        tag = null;
        objects = null;
        enabled = false;
        linkId = "-1";
        playState = "0";
        autoPlay = "0";
        layerDir = "";
        layerZip = "";
        layerName = "";
        visible = false;
        videoUrl = "";
        videoName = "";
        infoDir = "";
        infoFile = "";
        infoName = "";
        mode = AnnotationMode.SEMPLICE;
        scaledRect = new RectF(0,0,0,0);

    }

    /**
     * The page argument is stored as priority, not as page number or index. This is the only
     * constructor that creates the rects list, so getRects returns null after the other two. rect
     * stays null here.
     */
    public Annotation(String fl, String atype, int page) {
        url = null;
        name = null;
        file = fl;
        annotationType = atype;
        priority = page;
        linkId = "-1";
        rects = new ArrayList<RectF>();
        playState = "0";
        autoPlay = "0";
        layerDir = "";
        layerZip = "";
        layerName = "";
        visible = false;
        infoDir = "";
        infoFile = "";
        infoName = "";
        videoUrl = "";
        videoName = "";

    }

    /**
     * Turns an origin plus a size into edges: x=10, y=20, w=30, h=40 gives left 10, top 20, right
     * 40, bottom 60.
     */
    public Annotation(String t, float x, float y, float w, float h, String atype) {
        text = t;
        parentId = null;
        annotationType = atype;
        rect = new RectF(x, y, x + w, y + h);
        url = null;
        name = null;
        legacyPath = null;
        legacyType = null;
        legacyName = null;
        linkId = "-1";
        playState = "0";
        autoPlay = "0";
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public List<RectF> getRects(){
        return rects;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * The target accessors read and write the category field, while getAction and setAction use
     * the target field.
     */
    public String getTarget() {
        return category;
    }

    public void setTarget(String targetType) {
        this.category = targetType;
    }

    public void setPageIndex(int index) {
        pageIndex = index;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getAction() {
        return target;
    }

    public void setAction(String action) {
        this.target = action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AdvType getAdType() {
        return adType;
    }

    public void setAdType(AdvType type) {
        this.adType = type;
    }

    /**
     * Stores the path as url directly, whatever the type, without the unpacking that
     * setAnnotationUrl does.
     */
    public void setAnnotationData(String n, String path, String pageId, String type) {
        parentId = pageId;
        annotationType = type;
        url = path;
        name = n;
    }

    /**
     * Always clears url first, so getUrl yields an empty string unless a branch puts the path
     * back. type must be non-null, because the comparisons run outside any try. A type other than
     * layer, in_video or info_gr keeps only name, parent, type and play state. A failure inside a
     * branch, such as a null play state, is logged and leaves the fields set so far.
     */
    public void setAnnotationUrl(String n, String path, String pageId, String type, String playState) {
        parentId = pageId;
        annotationType = type;
        url = null;
        name = n;
        this.playState = playState;

        if (annotationType.equalsIgnoreCase("layer")) {
            try {
                if (this.playState.equals("1")) //layer scompattato
                {
                    //remove /index.html
                    String s = path.replace("/index.html", "");
                    //find last slash
                    int index = s.lastIndexOf("/");
                    // With play state "1", "a/b/12/index.html" becomes "a/b/12", so layerName is
                    // "12", layerDir is "a/b/12/" and layerZip is "12.zip". A path without a slash
                    // sets nothing. replace removes every "/index.html", not only a trailing one.
                    if (index > -1) {
                        String pageName = s.substring(index + 1);   //pagenumber
                        String zipName = pageName + ".zip";          //zipfilename
                        layerName = pageName;
                        layerDir = s + "/";
                        layerZip = zipName;
                    }
                } else {
                    // Any other play state keeps the path as a remote url and leaves the layer
                    // fields empty.
                    url = path;
                }
            } catch (Exception ex) {
                DebugLog.logError("Annotation.setAnnotationUrl", 4, ex);

            }
        } else if (annotationType.equalsIgnoreCase("in_video")) {
            try {
                if (this.playState.equals("1")) //video scompattato
                {
                    // For "v/clip.mp4", videoUrl keeps the whole path and videoName becomes
                    // "clip.mp4".
                    int index = path.lastIndexOf("/");
                    if (index > -1) {
                        videoUrl = path;
                        videoName = path.substring(index + 1);
                    }


                } else {
                    url = path;
                }

            } catch (Exception ex) {
                DebugLog.logError("Annotation.setAnnotationUrl", 4, ex);

            }

        } else if (annotationType.equalsIgnoreCase("info_gr")) {
            try {
                if (this.playState.equals("1")) //info scompattato
                {
                    // For "d/e/info.zip", infoFile is "info.zip", infoDir is "d/e/" with its
                    // trailing slash, and infoName is "info". replace drops every ".zip" in the
                    // file name.
                    int index = path.lastIndexOf("/");
                    if (index > -1) {
                        infoFile = path.substring(index + 1);
                        infoDir = path.substring(0, index + 1);
                        infoName = infoFile.replace(".zip", "");
                    }

                } else {
                    url = path;
                }

            } catch (Exception ex) {
                DebugLog.logError("Annotation.setAnnotationUrl", 4, ex);

            }
        }
    }

    public String getAnnotationType() {
        return annotationType;
    }

    /**
     * A null url is reported as an empty string, which is what callers see after setAnnotationUrl
     * has unpacked a local copy.
     */
    public String getUrl() {
        return (url != null) ? url : "";
    }

    /**
     * Joins by commas the paths of the non-null items whose paths are non-empty: paths "a", "" and
     * "b" give "a,b". A null or empty list gives "". Any Throwable during the loop discards the
     * partial result and returns "".
     */
    public String getObjectIds() {
        String s = "";
        try {
            if (objects != null && !objects.isEmpty()) {
                String ids = "";
                for (int index = 0; index < objects.size(); index++) {
                    if (objects.get(index) != null && !objects.get(index).getPath().isEmpty()) {
                        if (!ids.isEmpty()) {
                            ids += ",";
                        }
                        ids += objects.get(index).getPath();
                    }
                }
                s = ids;
            }
        } catch (Throwable tw) {
            DebugLog.logError("Annotation.getObjectIDs", 4, tw);
        }
        return s;
    }

    public void setRect(RectF r) {
        rect = r;
    }

    public RectF getRect() {
        RectF r = null;
        try {
            r = rect;
        } catch (Throwable tw) {
            DebugLog.logError("Annotation.getAnnotationRect", 4, tw);
        }
        return r;
    }

    public String getTag() {
        return (tag != null) ? tag : "";
    }

    public void setTag(String t) {
        tag = t;
    }

    public void setAnnotationType(String anType) {
        annotationType = anType;
    }

    public String getPlayState() {
        return playState;
    }

    public String getLayerDir() {
        return layerDir;
    }

    public String getLayerZip() {
        return layerZip;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setUrl(String pgUrl) {
        url = pgUrl;
    }

    /**
     * Only the exact value "1" changes the mode, to VICENDA. Null or any other value leaves the
     * current mode as it is, with no reset to SEMPLICE.
     */
    public void setModeFromFlag(String value) {
        if (value != null && value.equals("1"))
            mode = AnnotationMode.VICENDA;
    }

    public AnnotationMode getMode() {
        return mode;
    }

    /**
     * The global mode overrides the stored flag: OFF forces "0" and ON forces "1". setByServer and
     * any other mode return the stored value, which the constructors start at "0".
     */
    public String getAutoPlay() {
        switch (PublicationManager.getAutoPlayMode()) {
            case PDIAutoPlayMode_setByServer:
                return autoPlay;
            case PDIAutoPlayMode_OFF:
                return "0";
            case PDIAutoPlayMode_ON:
                return "1";
            default:
                return autoPlay;
        }
    }

    public void setAutoPlay(String autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getInfoDir() {
        return infoDir;
    }

    public String getInfoFile() {
        return infoFile;
    }

    public String getInfoName() {
        return infoName;
    }

    /**
     * Keeps the top-left corner of rect and replaces its size: rect at (10,20) with
     * setSize(100,50) gives (10,20,110,70). rect must already be set, by the rect constructor or
     * by setRect, or this throws.
     */
    public void setSize(int width, int height) {
        scaledRect = new RectF(rect.left,rect.top,rect.left+width,rect.top+height);
    }

    public RectF getScaledRect() {
        return scaledRect;
    }

}
