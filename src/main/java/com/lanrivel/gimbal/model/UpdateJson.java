/*
 * Holds a device name, an integer version and a date string, exposed only through getters, with no
 * setters or constructor.
 */
package com.lanrivel.gimbal.model;

public class UpdateJson {
    private String device;
    private int version;
    private String date;

    public String getDevice() {
        return device;
    }

    public int getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }

}
