/*
 * Parses a VAST XML string off the main thread and hands the result to a listener. doInBackground
 * trims the first string and runs parseVast. parseVast reads the root VAST element's version,
 * stores Error text in adTag and builds one VastAdEntry per Ad element through VastParser.parseAd.
 * onPostExecute passes the VastResponse, together with the extras map given at construction, to
 * onVastParsed.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.vast.model.VastAdEntry;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.util.AsyncTask;
import com.dorvero.android.ads.util.VastXMLKeys;

import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class VastParseTask extends AsyncTask {
    private AdBase.VastParseListener callback;
    private Map<String, String> extras;

    @Override
    protected final Object doInBackground(Object[] responses) {
        // Only the first element is parsed, so the caller must pass at least one String;
        // surrounding whitespace is trimmed before the XML is read.
        String[] responseStrings = (String[]) responses;
        return parseVast(responseStrings[0].trim());
    }

    @Override
    protected final void onPostExecute(Object responses) {
        VastResponse response = (VastResponse) responses;
        // The extras map is passed on unchanged; the response is null when parsing threw.
        callback.onVastParsed(response, extras);
    }

    public VastParseTask(AdBase.VastParseListener listener, Map<String, String> extras) {
        callback = listener;
        this.extras = extras;
    }

    private VastResponse parseVast(String str) {
        VastParser p = new VastParser();
        VastResponse response = null;
        try {
            // If no parser is created, the result is an empty VastResponse whose version and ads
            // are both null.
            XmlPullParser parser = VastParser.createParser(str);
            p.vastAd = new VastResponse();

            if (parser != null) {
                // When the root element is not VAST, ads stays null and no error is reported.
                parser.nextTag();
                if (VastXMLKeys.VAST_TAG.equalsIgnoreCase(parser.getName())) {
                    p.vastAd.version = parser.getAttributeValue(null, VastXMLKeys.VERSION_ATTRIB);
                    p.vastAd.ads = new ArrayList<VastAdEntry>();
                    // The loop ends only at the closing VAST tag; start tags other than Error and
                    // Ad are stepped over.
                    while ((parser.next() != XmlPullParser.END_TAG)
                            || ((!VastXMLKeys.VAST_TAG.equalsIgnoreCase(parser.getName())))) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            String name = parser.getName();
                            if ((VastXMLKeys.ERROR.equalsIgnoreCase(name))
                                    && (parser.getEventType() == XmlPullParser.START_TAG)) {
                                // With several Error elements, each overwrites adTag, so the last
                                // one read is kept.
                                p.vastAd.adTag = VastParser.readText(parser);
                            } else if ((VastXMLKeys.AD_TAG.equalsIgnoreCase(name))
                                    && (parser.getEventType() == XmlPullParser.START_TAG)) {
                                VastAdEntry ad = new VastAdEntry();
                                // The id is null when the Ad element has no id attribute.
                                ad.id = parser.getAttributeValue(null, "id");
                                p.parseAd(parser, ad);
                                p.vastAd.ads.add(ad);
                            }
                        }
                    }
                }
            }
            // Reached only when nothing threw, so a partly built response is never returned.
            response = p.vastAd;
        } catch (Exception e) {
            // On any parse failure the controller gets an error report and parseVast returns null.
            if (callback != null) {
                ((VastAdController) callback).reportError("Error in parsing Vast Ad");
            }
        }
        return response;
    }

}
