package com.lanrivel.gimbal.model;

/**
 * Plain mutable holder. Values are stored unchecked.
 */
public class Settings{
    public int mode;
    public int speed;
    public int level;
    public int delay;
    public int timeout;
}
