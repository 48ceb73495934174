/*
 * Reads VAST ad XML with an XmlPullParser into model objects, using one method per element. Most
 * methods start on their element's start tag and loop on next() until that element's end tag,
 * passing child start tags to readText or to a nested parser. Each nested parser stops on its own
 * end tag, so the caller's loop resumes from there. Tags match case-insensitively, and unknown
 * elements are passed over. createParser builds the parser from a string, and parseAd fills an Ad
 * entry.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.common.vast.model.ClickTracking;
import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.VastAdEntry;
import com.dorvero.android.ads.common.vast.model.VastAdInfo;
import com.dorvero.android.ads.common.vast.model.VastCreative;
import com.dorvero.android.ads.common.vast.model.VastInline;
import com.dorvero.android.ads.common.vast.model.VastKeyValue;
import com.dorvero.android.ads.common.vast.model.VastLinear;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.common.vast.model.VastWrapper;
import com.dorvero.android.ads.common.vast.model.VastMediaInfo;
import com.dorvero.android.ads.util.VastXMLKeys;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML parser to parse vast xml
 */
public final class VastParser {

	/**
	 * Namespace used for attribute lookups (none)
	 */
	private static final String NAMESPACE = null;

	/**
	 * Vast Object
	 */
	VastResponse vastAd;

	/**
	 * Ad element parser, fills the given entry with its error, id, inline
	 * and wrapper data
	 */
	@SuppressWarnings({ "unchecked" })
	void parseAd(XmlPullParser parser, VastAdEntry ad) throws IOException,
			XmlPullParserException {

		// next() advances before the test, so the Ad start tag itself is never examined. Only the
		// Ad end tag ends the loop, while end tags of nested elements keep it going.
		while (parser.next() != XmlPullParser.END_TAG
				|| !VastXMLKeys.AD_TAG.equalsIgnoreCase(parser.getName())) {
			String name = parser.getName();
			if (parser.getEventType() == XmlPullParser.START_TAG) {

				if (VastXMLKeys.ERROR.equalsIgnoreCase(name)
						&& parser.getEventType() == XmlPullParser.START_TAG) {
					ad.error = readText(parser);
				} else if (parser.getEventType() == XmlPullParser.START_TAG
						&& "id".equalsIgnoreCase(name)) {
					// id comes from a child element named id, not from an attribute of Ad.
					ad.id = readText(parser);
				} else if (VastXMLKeys.INLINE.equalsIgnoreCase(name)) {
					VastInline inline = new VastInline();
					inline.creatives = new ArrayList<>();
					inline.impressions = new ArrayList<>();
					// Reads children until the InLine end tag. Each Impression text is appended in
					// document order.
					while (parser.next() != XmlPullParser.END_TAG
							|| !VastXMLKeys.INLINE
									.equalsIgnoreCase(parser.getName())) {
						final String inlineTag = parser.getName();
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								if ("AdSystem".equalsIgnoreCase(inlineTag))
									inline.adSystem = readText(parser);
								else if (VastXMLKeys.ERROR.equalsIgnoreCase(inlineTag))
									inline.error = readText(parser);
								else if (VastXMLKeys.Impression_STRING_ELE
										.equalsIgnoreCase(inlineTag))
									inline.impressions.add(readText(parser));
							}
							// parseCreatives returns on the Creatives end tag, and this loop's
							// next() then moves past it.
							if (VastXMLKeys.CREATIVE_ELE_LIST
									.equalsIgnoreCase(inlineTag))
								parseCreatives(parser, inline.creatives);
						}
					}
					// A later InLine in the same Ad replaces an earlier one.
					ad.adDetail = inline;
				} else if(VastXMLKeys.WRAPPER.equalsIgnoreCase(name)){
					// Wrapper data goes to linearInfo, separate from adDetail, so one Ad can carry
					// both.
					ad.linearInfo = parseWrapper(parser);
				}
			}
		}
	}

	/**
	 * Creative list element parser
	 * 
	 * @param parser
	 *            parser positioned inside the creatives list
	 * @param creatives
	 *            list receiving the parsed creatives
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void parseCreatives(final XmlPullParser parser,
			final List<VastCreative> creatives) throws XmlPullParserException,
			IOException {

		// Unlike the other loops, this one tests the current event before advancing. It starts on
		// the Creatives start tag and stops with the parser on the Creatives end tag.
		while (!(VastXMLKeys.CREATIVE_ELE_LIST
				.equalsIgnoreCase(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG)) {

			if (VastXMLKeys.CREATIVE_ELEMENT.equalsIgnoreCase(parser.getName())
					&& parser.getEventType() == XmlPullParser.START_TAG) {
				VastCreative creative = new VastCreative();
				final List<VastAdInfo> companions = new ArrayList<VastAdInfo>();
				creative.companions = companions;
				while ((parser.next() != XmlPullParser.END_TAG)
						|| !VastXMLKeys.CREATIVE_ELEMENT.equalsIgnoreCase(parser
								.getName())) {
					final String name = parser.getName();

					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							// id and sequence are taken from child element text, not from Creative
							// attributes.
							if ("id".equalsIgnoreCase(name))
								creative.id = readText(parser);
							else if ("sequence".equalsIgnoreCase(name))
								creative.sequence = readText(parser);

						}
						if ("Linear".equalsIgnoreCase(name))
							creative.linear = parseLinear(parser);
						else if ("CompanionAds".equalsIgnoreCase(name))
							parseCompanionAds(parser, creative.companions);

					}

				}
				// One VastCreative is added per Creative element, even one with no Linear, so
				// linear may stay null.
				creatives.add(creative);
			}
			parser.next();
		}
	}

	/**
	 * Appends to linear.mediaFiles, which must already exist (parseLinear creates it). Each
	 * MediaFile start tag adds one entry.
	 */
	private static void parseMediaFiles(XmlPullParser parser,
			VastLinear linear) throws XmlPullParserException,
			IOException {
		// The loop runs until the closing
		// MediaFiles tag, and only MediaFile start tags are handled.
		while ((parser.next() != XmlPullParser.END_TAG)
				|| (!"MediaFiles"
						.equalsIgnoreCase(parser.getName()))) {
			if ((parser.getEventType() != XmlPullParser.START_TAG)
					|| (parser.getEventType() != XmlPullParser.START_TAG)
					|| (!"MediaFile".equalsIgnoreCase(parser
							.getName())))
				continue;
			List<MediaFile> mediaFiles = linear.mediaFiles;
			MediaFile mediaFile = new MediaFile();
			mediaFiles.add(mediaFile);
			// Stays on one MediaFile. Attributes come from its start tag, then readText takes the
			// URL text and leaves the parser on the MediaFile end tag, which breaks the loop.
			while (true) {
				String name = parser.getName();
				if ((parser.getEventType() == XmlPullParser.START_TAG)
						&& ("MediaFile".equalsIgnoreCase(name))) {
					// Absent attributes come back as null, and all values are kept as unparsed
					// strings.
					mediaFile.width = parser.getAttributeValue(
							NAMESPACE, "width");
					mediaFile.height = parser.getAttributeValue(
							NAMESPACE, "height");
					mediaFile.type = parser.getAttributeValue(
							NAMESPACE, "type");
					mediaFile.delivery = parser.getAttributeValue(
							NAMESPACE, "delivery");
					mediaFile.bitrate = parser.getAttributeValue(
							NAMESPACE, "bitrate");
					mediaFile.scalable = parser.getAttributeValue(
							NAMESPACE, "scalable");
					mediaFile.maintainAspectRatio = parser.getAttributeValue(
							NAMESPACE, "maintainAspectRatio");
				}
				if ((parser.getEventType() == XmlPullParser.START_TAG)
						&& ("MediaFile".equalsIgnoreCase(parser
								.getName())))
					mediaFile.url = readText(parser);
				if ((parser.getEventType() == XmlPullParser.END_TAG)
						&& ("MediaFile".equalsIgnoreCase(parser
								.getName()))) {
					break;
				}
				parser.next();
			}
		}
		 
	}

	/**
	 * On XmlPullParserException the trace is printed and whatever was built is returned. That is
	 * null if the factory or newPullParser failed.
	 */
	static XmlPullParser createParser(final String xmlString) {
		XmlPullParser parser = null;
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			final StringReader reader = new StringReader(xmlString);
			parser.setInput(reader);
		} catch (final XmlPullParserException e) {
			e.printStackTrace();
		}
		return parser;
	}

	/**
	 * Tracking element parser
	 * 
	 * @param parser
	 *            parser positioned inside the tracking events
	 * @param creative
	 *            companion receiving the tracking events
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void parseCompanionTracking(final XmlPullParser parser,
			VastAdInfo creative) throws XmlPullParserException, IOException {
		// Each Tracking element becomes a pair, with its event attribute as the name and its text
		// as the value. The pair is appended to creative.extensions, which must be non-null.
		while ((parser.next() != XmlPullParser.END_TAG)
				|| (!"TrackingEvents".equalsIgnoreCase(parser.getName()))) {
			if ((parser.getEventType() != XmlPullParser.START_TAG)
					|| (!"Tracking".equalsIgnoreCase(parser.getName())))
				continue;
			VastKeyValue tracking = new VastKeyValue();
			tracking.name = parser.getAttributeValue(NAMESPACE, "event");

			tracking.value = readText(parser);
			creative.extensions.add(tracking);
		}
	}

	/**
	 * Wrapper element parser
	 * 
	 * @param parser
	 *            parser positioned inside the wrapper
	 * @return the parsed wrapper
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private VastMediaInfo parseWrapper(final XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// The lists start empty, so callers can iterate them without null checks even when the
		// Wrapper has no Impression or Creatives.
		VastMediaInfo wrapper = new VastMediaInfo();
		wrapper.creatives = new ArrayList<>();
		wrapper.impressions = new ArrayList<>();
		while (parser.next() != XmlPullParser.END_TAG
				|| !VastXMLKeys.WRAPPER.equalsIgnoreCase(parser.getName())) {
			final String name = parser.getName();
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (VastXMLKeys.VAST_AD_TAG_URI_STRING_ELE
							.equalsIgnoreCase(name))
						wrapper.adTagUri = readText(parser);
					else if (VastXMLKeys.ERROR.equalsIgnoreCase(name))
						wrapper.error = readText(parser);
					else if (VastXMLKeys.Impression_STRING_ELE
							.equalsIgnoreCase(name))
						wrapper.impressions.add(readText(parser));
				}
				if (VastXMLKeys.CREATIVE_ELE_LIST.equalsIgnoreCase(name))
					parseCreatives(parser, wrapper.creatives);
			}
		}
		return wrapper;
	}

	/**
	 * Companion list element parser
	 * 
	 * @param parser
	 *            parser positioned on the companion ads element
	 * @param companions
	 *            list receiving the parsed companions
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private static void parseCompanionAds(final XmlPullParser parser,
			final List<VastAdInfo> companions) throws IOException,
			XmlPullParserException {
		final String required = parser.getAttributeValue(NAMESPACE, "required");
		while ((parser.next() != XmlPullParser.END_TAG)
				|| !"CompanionAds".equalsIgnoreCase(parser.getName())) {
			// Events other than a Companion start tag are passed over, so the code below always
			// starts on a Companion start tag.
			if ((parser.getEventType() == XmlPullParser.START_TAG)
					&& "Companion".equalsIgnoreCase(parser.getName())) {

			} else {
				continue;
			}

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if ("Companion".equalsIgnoreCase(parser.getName())) {
					final VastAdInfo creative = new VastAdInfo();
					// The tracking and extension lists are created here because the click loop and
					// parseCompanionTracking append to them.
					creative.trackingEvents = new ArrayList<ClickTracking>();

					companions.add(creative);
					creative.extensions = new ArrayList<VastKeyValue>();

					creative.width = parser.getAttributeValue(NAMESPACE, "width");
					creative.height = parser.getAttributeValue(NAMESPACE, "height");
					creative.id = parser.getAttributeValue(NAMESPACE, "id");

					// nextTag passes over whitespace to the first child tag. It throws if
					// non-whitespace text comes first.
					parser.nextTag();
					final String name = parser.getName();
					// HTMLResource text goes into title and StaticResource text into type.
					// readText leaves the parser on the resource's end tag.
					if ("HTMLResource".equalsIgnoreCase(name)) {
						if (parser.getEventType() == XmlPullParser.START_TAG
								&& "HTMLResource"
										.equalsIgnoreCase(parser.getName())) {
							creative.title = readText(parser);
						}

					} else if ("StaticResource".equalsIgnoreCase(name)) {
						if (parser.getEventType() == XmlPullParser.START_TAG
								&& "StaticResource"
										.equalsIgnoreCase(parser.getName())) {
							creative.type = readText(parser);
						}

						// If CompanionClickThrough follows StaticResource directly, its text goes
						// into description here. With whitespace in between, next() lands on TEXT,
						// and the loop below reaches the tag through nextTag.
						if (parser.next() == XmlPullParser.START_TAG
								&& parser.getName().equalsIgnoreCase(
										"CompanionClickThrough")) {
							creative.description = readText(parser);
						}
					}

					// Gathers CompanionClickTracking and CompanionClickThrough children until some
					// other tag is met. A later ClickThrough overwrites an earlier one. A start tag
					// not read above, or the Companion end tag, is looked at before moving on.
					while (true) {
						if (parser.getEventType() != XmlPullParser.START_TAG
								&& !"Companion".equalsIgnoreCase(parser.getName()))
							parser.nextTag();
						if (parser.getEventType() == XmlPullParser.START_TAG
								&& parser.getName().equalsIgnoreCase(
										"CompanionClickTracking")) {
							final String clickTracking = readText(parser);
							final ClickTracking tracking = new ClickTracking(
									clickTracking);
							creative.trackingEvents.add(tracking);
						} else if (parser.getName().equalsIgnoreCase(
								"CompanionClickThrough")) {
							creative.description = readText(parser);
						} else
							break;
					}
					// TrackingEvents is parsed only when it is the tag that stopped the click
					// loop. If the loop stopped on any other start tag, the outer loop's next()
					// moves past it without reading it.
					if ("TrackingEvents".equalsIgnoreCase(parser.getName())) {
						parseCompanionTracking(parser, creative);
					}
				}
			}
		}
	}

	/**
	 * Linear parser
	 * 
	 * @param parser
	 *            parser positioned on the linear element
	 * @return the parsed linear creative
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static VastLinear parseLinear(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Reads until the closing Linear tag. Tracking
		// events go into impressions, and media files into mediaFiles.
		VastLinear linear = new VastLinear();
		// Both lists are created up front because parseMediaFiles and parseLinearTracking append
		// to them without creating them.
		linear.impressions = new ArrayList<VastKeyValue>();
		linear.mediaFiles = new ArrayList<MediaFile>();

		while ((parser.next() != XmlPullParser.END_TAG)
				|| (!"Linear".equalsIgnoreCase(parser.getName()))) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				final String name = parser.getName();
				if ((parser.getEventType() == XmlPullParser.START_TAG)
						&& ("Duration".equalsIgnoreCase(name))) {
					linear.duration = readText(parser);
				} else if ("MediaFiles".equalsIgnoreCase(name)) {
					parseMediaFiles(parser, linear);
				} else if ("TrackingEvents".equalsIgnoreCase(name)) {
					parseLinearTracking(parser, linear);
				} else if ("VideoClicks".equalsIgnoreCase(name))
					parseVideoClicks(parser, linear);
			}
		}

		// wrapper stays null when the Linear has no VideoClicks, and duration is the raw text.
		return linear;
	}

	private static void parseVideoClicks(XmlPullParser parser,
			VastLinear linear) throws XmlPullParserException,
			IOException {
		// ClickThrough text becomes baseUrl, and a later one overwrites an earlier one. Each
		// ClickTracking text is appended as an entry.
		VastWrapper videoClicks = new VastWrapper();
		videoClicks.events = new ArrayList<ClickTracking>();

		linear.wrapper = videoClicks;
		while ((parser.next() != XmlPullParser.END_TAG)
				|| (!"VideoClicks".equalsIgnoreCase(parser
						.getName()))) {
			if ((parser.getEventType() == XmlPullParser.START_TAG)
					&& (parser.getName().equalsIgnoreCase("ClickThrough")))
				videoClicks.baseUrl = readText(parser);
			else if ((parser.getEventType() == XmlPullParser.START_TAG)
					&& (parser.getName().equalsIgnoreCase(
							"ClickTracking")))
				videoClicks.events.add(new ClickTracking(
						readText(parser)));
		}
	}

	/**
	 * Mirrors parseCompanionTracking but appends to linear.impressions. For example, <Tracking
	 * event="start">u</Tracking> gives the name "start" and the value "u".
	 */
	private static void parseLinearTracking(XmlPullParser parser,
			VastLinear linear) throws XmlPullParserException,
			IOException {
		while ((parser.next() != XmlPullParser.END_TAG)
				|| (!"TrackingEvents".equalsIgnoreCase(parser
						.getName()))) {
			if ((parser.getEventType() != XmlPullParser.START_TAG)
					|| (!"Tracking".equalsIgnoreCase(parser
							.getName())))
				continue;
			VastKeyValue tracking = new VastKeyValue();
			tracking.name = parser.getAttributeValue(NAMESPACE,
					"event");
			tracking.value = readText(parser);
			linear.impressions.add(tracking);
		}
	}

	/**
	 * Reads the text of the current element and moves past its end tag
	 * 
	 * @param parser
	 *            parser positioned on a start tag
	 * @return the element text
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	static String readText(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// nextText requires a start tag, returns the text of a text-only element, and throws if
		// the element has child tags.
		final String result = parser.nextText();

		// nextTag runs only when nextText did not stop on an end tag, so callers can rely on being
		// on an end tag afterward.
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}

		return result;
	}

}
