/*
 * Reads a camera's device description XML with regular expressions instead of an XML parser. parse
 * takes the friendlyName, then scans each X_ScalarWebAPI_Service block for its service type and
 * action list URL. It stores each URL keyed by type, and getActionListUrl later looks it up.
 */
package com.lanrivel.gimbal.sonycamera;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A camera found by DeviceSearcher, as its device description tells it.
 */
public class TargetDevice {

    /**
     * Tags may carry any namespace prefix. DOTALL and the lazy group let a block span several
     * lines and stop at its own closing tag.
     */
    private static final Pattern SERVICE = Pattern.compile(
            "<(?:\\w+:)?X_ScalarWebAPI_Service>(.*?)</(?:\\w+:)?X_ScalarWebAPI_Service>", Pattern.DOTALL);

    private final String mFriendlyName;
    private final Map<String, String> mActionListUrls = new HashMap<>();

    private TargetDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public static TargetDevice parse(String xml) {
        TargetDevice device = new TargetDevice(find(xml, "friendlyName"));
        Matcher m = SERVICE.matcher(xml);
        while (m.find()) {
            String type = find(m.group(1), "X_ScalarWebAPI_ServiceType");
            String url = find(m.group(1), "X_ScalarWebAPI_ActionList_URL");
            // A service missing either value is skipped. If a type repeats, the last URL wins.
            if (type != null && url != null) {
                device.mActionListUrls.put(type, url);
            }
        }
        return device;
    }

    private static String find(String xml, String tag) {
        // Returns the first match's trimmed text with the five XML entities unescaped, or null
        // when the tag is absent. &amp; is replaced last, so "&amp;lt;" ends up as "&lt;" and not
        // "<".
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">\\s*([^<]*?)\\s*</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getActionListUrl(String service) {
        return mActionListUrls.get(service);
    }
}
