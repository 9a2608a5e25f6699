package com.lanrivel.gimbal.model;

/**
 * Plain mutable holder with no range checks on any field.
 */
public class Pose{
    public int roll;
    public int pitch;
    public int yaw;
    public int zoom;
}
