package com.lanrivel.gimbal.sonycamera;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A camera found by DeviceSearcher, as its device description tells it.
 */
public class TargetDevice {

    private static final Pattern SERVICE = Pattern.compile(
            "<(?:\\w+:)?X_ScalarWebAPI_Service>(.*?)</(?:\\w+:)?X_ScalarWebAPI_Service>", Pattern.DOTALL);

    private final String mFriendlyName;
    private final String mModelName;
    private final String mUdn;
    private final String mIpAddress;
    private final Map<String, String> mActionListUrls = new HashMap<>();

    private TargetDevice(String friendlyName, String modelName, String udn, String ipAddress) {
        mFriendlyName = friendlyName;
        mModelName = modelName;
        mUdn = udn;
        mIpAddress = ipAddress;
    }

    public static TargetDevice parse(String ddUrl, String xml) throws IOException {
        TargetDevice device = new TargetDevice(find(xml, "friendlyName"), find(xml, "modelName"),
                find(xml, "UDN"), new URL(ddUrl).getHost());
        Matcher m = SERVICE.matcher(xml);
        while (m.find()) {
            String type = find(m.group(1), "X_ScalarWebAPI_ServiceType");
            String url = find(m.group(1), "X_ScalarWebAPI_ActionList_URL");
            if (type != null && url != null) {
                device.mActionListUrls.put(type, url);
            }
        }
        return device;
    }

    private static String find(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">\\s*([^<]*?)\\s*</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getUDN() {
        return mUdn;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getActionListUrl(String service) {
        return mActionListUrls.get(service);
    }
}
