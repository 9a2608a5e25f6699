package com.lanrivel.gimbal.model;

import com.lanrivel.gimbal.util.Checksum;

public class GimbalCommand {
    private byte[] frames;

    /**
     * Builds a 7-byte frame: five payload bytes, then the 16-bit checksum, high byte first.
     */
    public GimbalCommand(int fixedData, int register, int data) {
        frames = new byte[7];
        // Register bits above the low byte are ORed into fixedData. For example, fixedData 0x10
        // and register 0x0102 give the bytes 0x11 and 0x02.
        int p_data1 = fixedData | (register >> 8);
        int p_data2 = (byte) register;
        int p_data3 = (byte) (data >> 8);
        int p_data4 = (byte) (data);

        byte[] tArray = {0x06, (byte) p_data1, (byte) p_data2, (byte) p_data3, (byte) p_data4};
        int fcsValue = Checksum.calculate(tArray);
        frames[0] = tArray[0];
        frames[1] = tArray[1];
        frames[2] = tArray[2];
        frames[3] = tArray[3];
        frames[4] = tArray[4];

        frames[5] = (byte) (fcsValue >> 8);
        frames[6] = (byte) fcsValue;
    }

    public int getType() {
        // Masks with 0xFF because Java bytes are signed.
        return frames[0] & 0x00FF;
    }

    public int getParam() {
        // The result includes any fixedData bits that were ORed into byte 1.
        return (((frames[1] & 0x00FF) << 8)) | (frames[2] & 0x00FF);
    }

    public byte[] toBytes() {
        return frames;
    }
}
