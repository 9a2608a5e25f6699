/*
 * Holds a language string and a URL string, exposed only through getters.
 */
package com.lanrivel.gimbal.model;

public class SplashJson {
    private String language;
    private String url;

    public String getLanguage() {
        return language;
    }

    public String getUrl() {
        return url;
    }

}
