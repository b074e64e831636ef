package it.rcs.verticali.drawer;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * collection of url matching methods
 *
 */
public final class PlatformUrlMapper
{
    /**
     * map of deeplink urls to their aliases
     */
    public static  Map<String, String> urlAliases = new HashMap<String, String>();
    static{
        // Keys are matched exactly and case-sensitively, so a link must already be in its
        // normalized platformde form to resolve.
        urlAliases.put("platformde://edicola", "edicolaCorriere");
        urlAliases.put("platformde://corrieretv", "corriereTV");
        urlAliases.put("platformde://rassegnastampa", "rassegnaStampa");
        urlAliases.put("platformde://summarizeontime", "in20minuti");
    }

    /**
     *
     * Replaces the "corriere" scheme prefix of a deeplink with "platformde"
     *
     * @param url the deeplink to be normalized
     * @return the useable link
     */
    public static String normalizeUrl(String url){
        if(url == null) return null;
        if(url.startsWith("corriere")){
            if(url.substring(0,8).equalsIgnoreCase("corriere")
            ){
                url = "platformde"+url.substring(8,url.length());
            }
        }
        return url;
    }

    /**
     *
     * resolve aliases of a platform link
     *
     * @param alias the link to check
     * @return the alias of the link if known or null if no alias is set
     *
     */
    public static String resolveAlias(String alias){

        return urlAliases.get(alias);
    }


}
