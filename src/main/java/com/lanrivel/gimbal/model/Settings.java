/*
 * Plain mutable holder of five integers, with no behavior.
 */
package com.lanrivel.gimbal.model;

public class Settings{
    public int mode;
    public int size;
    public int checksum;
    public int delay;
    public int offset;
}
