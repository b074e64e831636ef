package it.rcs.verticali.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.net.http.NetworkUtils;

import it.rcs.oggi.R;

import java.util.HashMap;

/**
 * Gestore delle tracciature Adobe.
 */
public class AnalyticsTracker {
    
    private Context context;
    
    /**
     * Keeps the context because every event rereads orientation, device type, login and network
     * state at send time.
     */
    public AnalyticsTracker(Context context) {
        this.context = context;

        Config.setContext(context);

        Config.setDebugLogging(true);

        // icone dell'app
        Config.setSmallIconResourceId(R.drawable.ico_launcher);
        Config.setLargeIconResourceId(R.drawable.ico_launcher);
    }

    public void startSession() {
        Config.collectLifecycleData();
    }

    public void endSession() {
        Config.pauseCollectingLifecycleData();
    }

    /**
     * Tracciatura di un popup adv
     * @param adName nome dell'adv
     */
    public void trackPopupAd(String adName) {
        HashMap<String, Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "popup adv");
        data.put("nomeadv", adName);

        // completa la session info e invia
        Analytics.trackState("oggi:popup adv:" + adName, data);
	}

    /**
     * evento quando si accede alla sezione sito web
     */
    public void trackWebSite() {
        // setup generali
        HashMap<String, Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "sito web");

        // completa la session info e invia
        Analytics.trackState("oggi:sito web", data);
    }

    /**
     * evento tab sito web
     */
    public void trackWebSiteTab() {
        // setup generali
        HashMap<String, Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "tab sito web");

        // completa la session info e invia
        Analytics.trackState("oggi:tab sito web", data);
    }

    /**
     * Copertina tracking
     */
    private void trackCoverView(String edition, String prodotto) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "copertina");
        data.put("edizione", edition + ":" + prodotto);

        // completa la session info e invia
        Analytics.trackState("oggi:edicola:" + edition + ":" + prodotto + ":copertina", data);
    }

    /**
     * Tracks access to a main edicola page
     * @param page page name
     */
    public void trackEdicolaSection(String page,String edizione) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", page);

        // completa la session info e invia
        Analytics.trackState("oggi:edicola:" + page + ":" + edizione, data);
    }

    /**
     * Tracks buy action
     */
    public void trackBuy(String edition, String prodotto) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "acquista");
        data.put("edizione", edition + ":" + prodotto);

        // completa la session info e invia
        Analytics.trackAction("oggi:edicola:" + edition + ":" + prodotto + ":acquista", data);
    }

    /**
     * Tracks subscription action
     * @param edition edition name
     * @param prodotto product id
     */
    public void trackSubscriptions(String edition, String prodotto) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "abbonamenti");

        // With both values present, "edition" becomes "edition:prodotto", e.g. "2020:abc". If only
        // prodotto is null, edition is kept alone.
        if(edition != null && prodotto != null) {
            edition += ":" + prodotto;

        } else {
            if(edition == null) {
                edition = "";
            }
        }

        // An empty edition means no edition segment: with neither value the action name becomes
        // "oggi:edicola:abbonamenti" and no "edizione" key is sent.
        if(edition.length() > 0) {
            // completa la session info
            data.put("edizione", edition);
            edition += ":";
        }

        // completa e invia
        Analytics.trackAction("oggi:edicola:" + edition + "abbonamenti", data);
    }

    /**
     * Tracks download action
     * @param edition edition name
     * @param prodotto product id
     */
    public void trackDownload(String edition, String prodotto) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "scarica");
        data.put("edizione", edition + ":" + prodotto);

        // completa la session info e invia
        Analytics.trackAction("oggi:edicola:" + edition + ":" + prodotto + ":scarica", data);
    }

    /**
     * Tracks access to edicola page
     */
    public void trackEdicolaPage(String edizione) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", edizione);

        // completa la session info e invia
        Analytics.trackState("oggi:edicola:" + edizione, data);
    }

    /**
     * Tracks login event
     */
    public void trackLogin() {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "login");
        data.put("login", "1");

        // completa la session info e invia
        Analytics.trackAction("oggi:edicola:login:ok", data);
    }

    /**
     * Traciatura di una pagina sfogliatore
     */
    public void trackPageView(String page,String edition, String prodotto) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "sfogliatore");
        data.put("edizione", edition + ":" + prodotto);
        data.put("tipoContenuto", "pagina");
        data.put("pagina", page);

        // completa le session info
        Analytics.trackState("oggi:edicola:" + edition + ":" + prodotto + ":sfogliatore:pagina:" + page, data);
    }

    /**
     * Traciatura di un ad interstitial
     */
    public void trackAdInterstitial(String ADName, String edition, String prodotto) {
        // setup generali
        HashMap<String,Object> data = buildDefaultData();

        // dati di sessione
        data.put("sezione", "edicola");
        data.put("sottosezione", "sfogliatore");
        data.put("edizione", edition + ":" + prodotto);
        data.put("tipoContenuto", "adInterstitial");
        data.put("nomeadv", ADName);

        // completa le session info
        Analytics.trackState("oggi:edicola:" + edition + ":" + prodotto + ":sfogliatore:adInterstitial:" + ADName, data);
    }

	/**
	 * Tracciatura evento copertina
	 */
	public void trackCoverEvent(HashMap<String,Object> cover) {
		// Only maps whose "track" value is "cover" (any case) are tracked; a missing editionDate
		// or productName silently skips the call.
		if(cover.containsKey("track") && cover.get("track").toString().equalsIgnoreCase("cover")) {
            String edition = cover.containsKey("editionDate")? cover.get("editionDate").toString() : null;
            String prodotto = cover.containsKey("productName")? cover.get("productName").toString() : null;
            
            if(edition != null && prodotto != null) {
				trackCoverView(edition, prodotto);
            }
		}
    }
    		    
	/**
	 * Imposta i dati standard nell'oggetto data
	 */
	private HashMap<String, Object> buildDefaultData() {
		// A fresh map per call, so the keys put by one tracking method never leak into another
		// event.
		HashMap<String, Object> data = new HashMap<String, Object>();
		
		// dati dispositivo
		data.put("nomePeriodico", "oggi");
		data.put("tipoDispositivo", Build.MODEL);
        
        // orientement
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            data.put("orientamento", "portrait");
        } 
        else 
        {
            data.put("orientamento", "landscape");
        }
        
        // tipo di soluzione
        data.put("nomeVersione", "oggi 2.3" + Build.MODEL);
		
		if(context.getResources().getBoolean(R.bool.isTablet)) {
			data.put("piattaforma", "android tablet");
		} else {
			data.put("piattaforma", "android phone");
		}
		
		// Assumes the context passed to the constructor is an AppContext; any other Context fails
		// this cast on every tracking call.
		StorageManager userPref = (StorageManager)((AppContext)context).getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
		if(userPref.hasCredentials()) {
			// dati utente se loggato
			
			data.put("loginStatus", "logged in");
			
			/* il runa id viene tracciato solo se l'utente ha accettato il tracciamento */
			if(Boolean.valueOf(userPref.getString("privacyTraking"))) {
				// The runa id is sent only when the stored "privacyTraking" value parses as true;
				// a null or any other text reads as false.
				data.put("idRuna", userPref.getString("runaid"));
			}
			
			// These values are sent as stored, so a missing key ends up as a null value in the
			// map.
			data.put("genere", userPref.getString("utente_genere"));
			data.put("eta", userPref.getString("utente_eta"));
			data.put("provincia", userPref.getString("utente_provincia"));
			data.put("stato", userPref.getString("utente_stato"));
			data.put("activeProdType", userPref.getString("prodotto_tipo"));
			data.put("activeProdId", userPref.getString("prodotto_id"));
		} else {
			data.put("loginStatus", "not logged");
		}
		
		// status della connessione
		if(NetworkUtils.isOnline(context)) {
			data.put("onlineStatus", "online");
		} else {
			data.put("onlineStatus", "offline");
		}		

		return data;
	}
}
