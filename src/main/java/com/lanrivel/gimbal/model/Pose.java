/*
 * Plain mutable holder of four integers, with no behavior.
 */
package com.lanrivel.gimbal.model;

public class Pose{
    public int mode;
    public int packetSize;
    public int maxPackets;
    public int delay;
}
