/*
 * Declares no methods, so implementing it adds no callbacks at all.
 */
package com.lanrivel.gimbal.update;

public interface BleConnectListener {
}
