/*
 * Turns a deep link into a model bean: parseLink picks a parser by an exact match on the scheme
 * prefix, and an unmatched prefix yields null. Reader links become a ReaderBean built from the URI
 * path segments and query parameters. Open-app links become a SectionBean filled from three
 * percent-encoded query keys. The parser keeps no state between calls, so the single lazily made
 * instance can be shared.
 */
package it.rcs.verticali.deeplink;

import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.util.UrlStringUtils;

import it.rcs.verticali.model.BaseBean;
import it.rcs.verticali.model.ReaderBean;
import it.rcs.verticali.model.SectionBean;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

public class DeepLinkParser {
    private static DeepLinkParser instance;

    private DeepLinkParser() {

    }

    public static DeepLinkParser getInstance() {
        if (instance == null) {
            instance = new DeepLinkParser();
        }
        return instance;
    }

    public BaseBean parseLink(String URISchema, String URL) {
        BaseBean bean = null;

        if (URISchema.equals("platformde://openPlatformReader/")) {
            bean = parseReaderUrl(URL);
        } else if (URISchema.equals("platformde://openApp")) {
            bean = parseOpenAppUrl(URL);
        }

        return bean;
    }

    public BaseBean parseReaderUrl(String url) {
        Map<String, String> parameterMap;

        try {
            Logger.log("UrlParser", "0: " + url);
            ReaderBean bean = new ReaderBean();
            URI uri = new URI(url);
            // A leading slash leaves path[0] empty, so "/d/s/4" splits into ["", "d", "s", "4"],
            // giving date d, section s and position 4.
            String[] path = uri.getPath().split("/");
            // A missing or empty fourth element sets position to 1, and a non-numeric one is
            // swallowed and leaves position unset. A path with fewer than three elements throws on
            // path[2], and the outer catch returns null.
            if (path.length > 3  && (path[3]!=null &&!path[3].equalsIgnoreCase(""))) {
                try {
                    bean.setPosition(Integer.parseInt(path[3]));
                } catch (NumberFormatException nfe) {
                }
            } else {
                bean.setPosition(1);
            }
            bean.setSection(path[2]);
            bean.setDate(path[1]);

            parameterMap = UrlStringUtils.extractQueryParams(url);
            bean.setLink(parameterMap.get("DE_priceType"));
            bean.setTitle(parameterMap.get("DE_registered"));
            // MA_priceType, when present, overrides the link taken from DE_priceType.
            if (parameterMap.containsKey("MA_priceType"))
                bean.setLink(parameterMap.get("MA_priceType"));

            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public BaseBean parseOpenAppUrl(String url) {
        // The prefix is matched literally, with the '?' escaped for the regex, so parts[1] is the
        // query string.
        String[] parts = url.split("platformde://openApp\\?");
        if (parts.length < 2) {
            return null;
        }
        String[] stringArray = parts[1].split("&");
        String key, value;
        SectionBean sectionBean = new SectionBean();

        //ex: appStoreURL=http%3A%2F%2Fwww.google.com%2Fsearch%3Fq%3Dplatformapp%26spell%3D1&appURLSchema=platformapp%3A%2F%2Flaunch&appName=Platformapp
        for (String string : stringArray) {
            // Splitting on '=' cuts values that contain '=', and the loop below rejoins them, so
            // "k=a=b" gives key k and value "a=b". A pair with nothing after '=' gives an empty
            // value.
            String[] entry = string.split("=");
            key = entry[0];
            value = "";
            for (int j = 1; j < entry.length; j++) {
                value += entry[j];
                if (j < entry.length - 1) {
                    value += "=";
                }
            }

            // Unknown keys are ignored, and a repeated key overwrites the earlier value. If UTF-8
            // is reported unsupported, the raw encoded value is kept.
            if (key.equals("appStoreURL")) {
                try {
                    sectionBean.setSecondary(URLDecoder.decode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sectionBean.setSecondary(value);
                }
            } else if (key.equals("appURLSchema")) {// strip off everything from '#'
                // Only a literal '#' is cut, and the cut happens before decoding, so an encoded
                // %23 survives and decodes to '#'.
                int hashIndex = value.indexOf('#');
                String tempDecoded = hashIndex >= 0 ? value.substring(0, hashIndex) : value;
                try {
                    sectionBean.setPrimary(URLDecoder.decode(tempDecoded, "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    sectionBean.setPrimary(tempDecoded);
                }
            }else if (key.equals("appName")) {
                try {
                    sectionBean.setTertiary(URLDecoder.decode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sectionBean.setTertiary(value);
                }
            }
        }

        return sectionBean;
    }
}
