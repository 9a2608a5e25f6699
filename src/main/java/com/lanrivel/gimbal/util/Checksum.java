package com.lanrivel.gimbal.util;

/** CRC-16/CCITT (polynomial 0x1021, initial value 0) of the gimbal's frames. */
public class Checksum {

    public static int calculate(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
