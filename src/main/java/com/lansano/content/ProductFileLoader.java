/*
 * Loads the product file, an XML document that names the product's other configuration files. Its
 * entries become GlobalFile, RCSArrangementFile, IconsFile and ProdExtraFile objects, and the
 * first three are then asked to load their own content. Online, the file is queued on the default
 * network manager with this object as listener: onStream parses any stream it is given, and
 * onResponse either continues or falls back to the local copy. Offline, the local copy is read on
 * a low-priority thread. An update path downloads the file again synchronously in an AsyncTask,
 * reparses it without clearing state and hands the arrangement file's UpdateInfo to the listener.
 */
package com.lansano.content;

import android.content.Context;
import android.os.AsyncTask;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductFileLoader implements ResponseListener {

    private Context context;
    private GlobalFile arrangementFile;
    private RCSArrangementFile arrangement;
    private IconsFile iconsFile;
    private ProdExtraFile prodExtraFile;
    /**
     * Replaced on each loadProductFile call. The remote and local completions and the child loads
     * all report to it.
     */
    private ConfigListener callback = null;

    public IconsFile getIconsFile() {
        return iconsFile;
    }

    public ProdExtraFile getProdExtraFile() {
        return prodExtraFile;
    }

    public ProductFileLoader(Context ctx) {
        context = ctx;
    }

    /**
     * The config directory is joined to the name with no separator, so it must end with its own
     * slash.
     */
    private String buildUrl(String name){
        StringBuffer buf = new StringBuffer().append(PublicationManager.getConfigDirectory());
        buf.append(name);
        return buf.toString();
    }

    /**
     * The listener is stored before any work starts, because both the network response and the
     * background local read report to it.
     */
    public void loadProductFile(String fileName, ConfigListener listener){

        callback = listener;

        ConnectionProperties prop = buildProperties(fileName);

        if(NetworkUtilities.isOnline(context)){
            DebugLog.logDebug("RCSProductFile-loadProductFile remote  file: " + fileName, 4);
            RemoteCallTask.defaultManager.enqueue(prop);
        }else{
            loadLocalInBackground(PublicationManager.getCurrentDirectory() + "/" + fileName);
        }
    }

    /**
     * Names the folder pair, config URL then current directory, that the local fallback also
     * combines into its read path.
     */
    private ConnectionProperties buildProperties(String fileName){
        String url = buildUrl(fileName);
        ConnectionProperties prop = new ConnectionProperties();
        prop.addProperty("mainURL", url);
        prop.addProperty("fileName", fileName);
        prop.addProperty("timeout", Integer.valueOf(15000));
        prop.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
        prop.addProperty("localFolder", PublicationManager.getCurrentDirectory());
        prop.addProperty("listener",this);
        prop.addProperty("timeToLive", new Integer(0));

        // maxConnections must be numeric text when set, because Integer.parseInt would otherwise
        // throw out of buildProperties.
        if (AppConfiguration.enabled) {
            prop.clearCookies();
            prop.addCookie(AppConfiguration.appName,
                    AppConfiguration.appPrefix,
                    AppConfiguration.domain,
                    AppConfiguration.pathSeparator,
                    AppConfiguration.maxConnections == null ? null : Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
                    AppConfiguration.secureFlag == null ? null : Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));

        }


        return prop;
    }

    /**
     * Runs the read on a new minimum-priority thread, so the caller, including onResponse, returns
     * at once.
     */
    private void loadLocalInBackground(final String path){
        Thread thTmp = new Thread(new Runnable() {
            @Override
            public void run() {
                loadLocalProductFile(path);
            }
        });
        thTmp.setPriority(java.lang.Thread.MIN_PRIORITY);
        thTmp.start();

    }
    /**
     * Parses synchronously on the current thread, so the child objects exist before PRODUCT is
     * reported; their own loads then start on a further background thread. A missing file is only
     * logged, and the callback hears nothing.
     */
    private void loadLocalProductFile(String fileName){
        try{
            File file;
            InputStream istream;
            String pathName = PublicationManager.getConfigUrl() + "/" +fileName;
            file = new File(pathName);
            if(file.exists()){

                DebugLog.logDebug("RCSProductFile-loadLocalProductFile: file: " + fileName, 4);
                istream = new FileInputStream(file);
                // Calls onStream directly with no properties or result, reusing the network
                // parsing path together with its full reset.
                onStream(istream, null, null);
                istream.close();
                if (callback != null) callback.onResourceTypeLoaded(ResourceType.PRODUCT);
                Thread thTmp = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        if (arrangementFile != null) {
                            arrangementFile.load(callback);
                        }
                        if (arrangement != null) {
                            arrangement.load(callback);
                        }
                        if(iconsFile != null){
                            iconsFile.loadIcons();
                        }
                    }
                 });

                thTmp.setPriority(Thread.MIN_PRIORITY);
                thTmp.start();
            }
            else{
                DebugLog.logDebug("RCSProductFile-NO!! loadLocalProductFile  file: " + fileName, 4);
            }
        }catch(Throwable tr){
            DebugLog.logError("RCSProductFile-NO!! loadLocalProductFile  file: " + fileName, 4 ,tr);
        }
    }

    /**
     * A 200 result continues with whatever objects the last parse built. Any other status, or a
     * null result, retries from the local copy named by the request's fileName property.
     */
    @Override
    public void onResponse(ConnectionProperties properties, HttpResult result){
        try{
            if(result!= null && result.statusCode == 200){
                if(callback!=null) callback.onResourceTypeLoaded(ResourceType.PRODUCT);

                if(arrangementFile != null){
                    arrangementFile.load(callback);
                }

                if(arrangement != null){
                    arrangement.load(callback);
                }

                if(iconsFile != null){
                    iconsFile.loadIcons();
                }
            }else{
                loadLocalInBackground(PublicationManager.getCurrentDirectory() + "/" +
                        properties.getProperty("fileName"));
            }

        }catch(Throwable tr){
            DebugLog.logError("RCSProductFile.onRemoteCallComplete", 4 ,tr);
        }
    }

    @Override
    public void onStream(InputStream istream, ConnectionProperties properties, HttpResult result) {
        // A null stream is ignored and errors are only logged. loadLocalProductFile therefore
        // still reports PRODUCT after a failed parse.
        if(istream!= null){
            try {
                parseProductFile(istream, true);
                DebugLog.logDebug("RCSProductFile-parse", 4);

            } catch (Exception ex) {
                DebugLog.logError("RCSProductFile-parse", 4, ex);
            }
        }
    }

    /**
     * Empties the collections filled by the previous parse in place, so anyone holding those lists
     * sees them empty. It clears each edition list inside the prodextra issues and then the issues
     * vector, the arrangement's groups and products, and the global product list in
     * PublicationManager. The global list is cleared only if an earlier parse saw a product entry,
     * because arrangementFile is still the previous object here and is null on the first load.
     */
    private void resetConfigFiles() {
        try {
            if (prodExtraFile != null && prodExtraFile.getIssues() != null) {
                Vector<EditionList> issues = prodExtraFile.getIssues();
                if (issues != null) {
                    EditionList eds;
                    for (int count = 0; count < issues.size(); count++) {
                        eds = issues.elementAt(count);
                        if (eds != null)
                            eds.clear();
                    }
                    issues.clear();
                }

            }

            if(arrangement != null){
                //azzera
                if(arrangement.getGroups()!=null){
                    arrangement.getGroups().clear();
                }

                if(arrangement.getProducts()!=null){
                    arrangement.getProducts().clear();
                }
            }

            if (arrangementFile != null) {
                CopyOnWriteArrayList<EditionList> prodlist =  PublicationManager.getInstance().getProductList();
                if (prodlist != null) {
                    EditionList edlist;
                    for (int count = 0; count < prodlist.size(); count++) {
                        edlist = prodlist.get(count);
                        if (edlist != null)
                            edlist.clear();
                    }
                    prodlist.clear();
                }
            }
        } catch (Exception ex) {
            DebugLog.logError("RCSProductFile-resetconfigfiles", 4, ex);
        }

    }

    private void parseProductFile (InputStream istream, boolean resetIt){
        // Serialized on this object because the network callback, the local reader thread and the
        // update task can all parse.
        synchronized(this) {

            try {
                XmlPullParserFactory itemFactory = XmlPullParserFactory.newInstance();
                XmlPullParser itemParser = itemFactory.newPullParser();
                itemParser.setInput(istream, null);
                int event = 0;
                String tagName;
                // The reset runs before reading, so a full load starts from empty collections. If
                // parsing then fails, those collections stay cleared and only the objects built
                // before the error exist.
                if (resetIt)
                    resetConfigFiles();

                // Reads the current event and advances with next at the end of each pass, acting
                // only on start tags. If a tag repeats, the last one wins, because each occurrence
                // creates a new object.
                while ((event = itemParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            tagName = itemParser.getName();
                            if (tagName.compareToIgnoreCase("product") == 0) {
                                // The optional prename is put in front of name: prename "x_" and
                                // name "daily.xml" give "x_daily.xml". A missing name attribute is
                                // appended as the text null.
                                String prename = itemParser.getAttributeValue(null, "prename");
                                if (prename == null) prename = "";
                                String name = prename + itemParser.getAttributeValue(null, "name");
                                String timestamp = itemParser.getAttributeValue(null, "timestamp");
                                String date = itemParser.getAttributeValue(null, "date");
                                String compr = itemParser.getAttributeValue(null, "compress");
                                // Recreated on every parse, including update parses, so later
                                // refresh and update calls act on this new object.
                                arrangementFile = new GlobalFile(context, name, timestamp, date, compr);

                            } else if (tagName.compareToIgnoreCase("arrangement") == 0) {
                                // Arrangement and icons are rebuilt only on a full load; an update
                                // parse keeps the objects already loaded.
                                if (resetIt) {
                                    String prename = itemParser.getAttributeValue(null, "prename");
                                    if (prename == null) prename = "";
                                    String name = prename + itemParser.getAttributeValue(null, "name");
                                    String timestamp = itemParser.getAttributeValue(null, "timestamp");
                                    String date = itemParser.getAttributeValue(null, "date");
                                    arrangement = new RCSArrangementFile(context, name, timestamp, date);
                                }

                            } else if (tagName.compareToIgnoreCase("icons") == 0) {
                                if (resetIt) {
                                    String name = itemParser.getAttributeValue(null, "name");
                                    String timestamp = itemParser.getAttributeValue(null, "timestamp");
                                    String date = itemParser.getAttributeValue(null, "date");
                                    iconsFile = new IconsFile(context, name, timestamp, date);
                                }

                            } else if (tagName.compareToIgnoreCase("prodextra") == 0) {
                                    // Unlike arrangement and icons, prodextra is rebuilt on update
                                    // parses as well.
                                    String name = itemParser.getAttributeValue(null, "name");
                                    String timestamp = itemParser.getAttributeValue(null, "timestamp");
                                    String date = itemParser.getAttributeValue(null, "date");
                                prodExtraFile = new ProdExtraFile(context, name, timestamp, date);

                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;

                    }
                    itemParser.next();
                }

            } catch (Exception ex) {
                DebugLog.logError("RCSProductFile-parseProductFile", 4, ex);
            }
        }

    }

    /**
     * refresh runs on the caller's thread against the current GlobalFile. The task's parse may
     * then replace that object, so checkForUpdates can act on a new one. The task runs on the
     * shared thread-pool executor, so several update checks can overlap; parseProductFile
     * serializes their parses.
     */
    public void loadProductFileForUpdate(String filename, ConfigListener listener) {
        if(arrangementFile != null){
            arrangementFile.refresh();
        }
        ProductFileUpdateTask backTask = new ProductFileUpdateTask(filename, listener);
        backTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads and reparses the product file off the main thread. It delivers the arrangement
     * file's UpdateInfo through onPostExecute, which AsyncTask runs on the main thread.
     */
    class ProductFileUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
        private String fileName;
        ConfigListener listener;

        public ProductFileUpdateTask(String filename, ConfigListener listener){
            this.fileName = filename;
            this.listener = listener;
        }
        @Override
        protected UpdateInfo doInBackground(Void... params) {
            // Any failure is swallowed and leaves info null, and the listener is still called,
            // with null.
            UpdateInfo info = null;
            try {
                // check if product file is updated
                checkProductFileForUpdateSync(fileName);

                // check arrangement file
                if (arrangementFile != null) {
                    arrangementFile.checkForUpdates();

                    info = arrangementFile.getIndex();

                }

            } catch (Throwable th) {
            }
            return info;
        }

        @Override
        protected void onPostExecute(UpdateInfo info) {
            // notify listener
            if (listener != null) {
                listener.onInfoLoaded(info);
            }
        }
    }

    /**
     * Online, a fresh copy is fetched and persisted first. Either way, the local copy at
     * configUrl/currentDirectory/fileName is then parsed without a reset. A failed download
     * therefore parses the previous file, and a missing file parses nothing.
     */
    private void checkProductFileForUpdateSync(String fileName){
        InputStream istream = null;
        java.io.File file = null;
        String pathName = null;
        try{
            ConnectionProperties prop = buildUpdateProperties(fileName);
            if(NetworkUtilities.isOnline(context)){
                loadProductFileSync(prop);
            }

            pathName = PublicationManager.getConfigUrl() + "/" +
                    PublicationManager.getCurrentDirectory() + "/" + fileName;

            file = new File(pathName);
            if(file.exists()){
                istream = new FileInputStream(file);
                parseProductFile(istream, false);
                istream.close();
            }
        }catch(Throwable tr){
            DebugLog.logError("RCSProductFileForUpdate.checkProductFileForUpdateSyn ", 2,tr);
        }
    }

    /**
     * Performs a blocking GET. The body is persisted only for a 200 status with a fileName
     * property, and the stream is closed whether or not it was saved, including when an exception
     * occurs.
     */
    private void loadProductFileSync(ConnectionProperties prop){
        if(prop != null){
            HttpResult result = null;

            try{
                String tmpStr = (String)prop.getProperty("mainURL");
                if(tmpStr!=null){
                    result = HttpResult.executeGet(prop);
                    if(result!=null && result.content != null){
                        if(prop.getProperty("fileName")!= null){
                            if(result.statusCode == 200){
                                result.persistStream(prop,result.content);
                            }
                        }
                        result.closeStream();
                    }
                }
            }catch(Throwable tr){
                if(result!=null){
                    result.closeStream();
                }
                DebugLog.logError("RCSProductFileForUpdate.loadProductFilesyn ", 2,tr);
            }
        }
    }

    /**
     * Matches buildProperties except that it sets no listener and sets callParse to false;
     * loadProductFileSync handles the result inline rather than through a callback.
     */
    private ConnectionProperties buildUpdateProperties(String fileName){
        String url = buildUrl(fileName);
        ConnectionProperties prop = new ConnectionProperties();
        prop.addProperty("mainURL", url);
        prop.addProperty("fileName", fileName);
        prop.addProperty("timeout", Integer.valueOf(15000));
        prop.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
        prop.addProperty("localFolder", PublicationManager.getCurrentDirectory());
        prop.addProperty("listener",null);
        prop.addProperty("timeToLive", new Integer(0));
        prop.addProperty("callParse", Boolean.valueOf(false));

        if (AppConfiguration.enabled) {
            prop.clearCookies();
            prop.addCookie(AppConfiguration.appName,
                    AppConfiguration.appPrefix,
                    AppConfiguration.domain,
                    AppConfiguration.pathSeparator,
                    AppConfiguration.maxConnections == null ? null : Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
                    AppConfiguration.secureFlag == null ? null : Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));

        }
        return prop;
    }

}
