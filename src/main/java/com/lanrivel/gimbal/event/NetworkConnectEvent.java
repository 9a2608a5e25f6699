package com.lanrivel.gimbal.event;

/** Posted when NetworkService is bound. */
public class NetworkConnectEvent {
}
