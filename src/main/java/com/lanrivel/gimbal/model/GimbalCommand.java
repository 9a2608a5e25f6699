/*
 * Builds a seven-byte command frame: type byte 0x06, two parameter bytes, two data bytes, then a
 * two-byte checksum from Checksum over the first five, high byte first. The getters read the type
 * and parameter back out of that frame.
 */
package com.lanrivel.gimbal.model;

import com.lanrivel.gimbal.util.Checksum;

public class GimbalCommand {
    private byte[] frame;

    public GimbalCommand(int fixedData, int register, int data) {
        frame = new byte[7];
        // For example, with fixedData 0x80, register 0x0102 and data 0x1234, the frame bytes are
        // 06 81 02 12 34, and getParam returns 0x8102.
        int paramHigh = fixedData | (register >> 8);
        int paramLow = (byte) register;
        int dataHigh = (byte) (data >> 8);
        int dataLow = (byte) data;

        byte[] payload = {0x06, (byte) paramHigh, (byte) paramLow, (byte) dataHigh, (byte) dataLow};
        int checksum = Checksum.calculate(payload);
        frame[0] = payload[0];
        frame[1] = payload[1];
        frame[2] = payload[2];
        frame[3] = payload[3];
        frame[4] = payload[4];

        frame[5] = (byte) (checksum >> 8);
        frame[6] = (byte) checksum;
    }

    public int getType() {
        return frame[0] & 0x00FF;
    }

    public int getParam() {
        return (((frame[1] & 0x00FF) << 8)) | (frame[2] & 0x00FF);
    }

    /**
     * Returns the internal array itself, so a caller's writes change this command.
     */
    public byte[] toBytes() {
        return frame;
    }
}
