/*
 * Update check outcomes: the check failed, the app is already current, or a newer version arrived
 * with its title and changelog.
 */
package com.lanrivel.gimbal.update;

public interface ApkUpdateListener {

    void onCheckFailed();

    void onLatestVersion();

    void onNewVersion(String title, String changelog);
}
