// Stand-in for the OTA helper library (com.b.a), written for this project: holds the transfer state.
package com.b.a;

public class c {

    private b_2.b_3 result = b_2.b_3.OTA_RESULT_SUCCESS;
    private int progress;
    private int acknowledged;

    public b_2.b_3 a(int[] status) {
        status[0] = progress;
        status[1] = acknowledged;
        return result;
    }

    public void b() {
        result = b_2.b_3.OTA_RESULT_SUCCESS;
        progress = 0;
        acknowledged = 0;
    }

    public void a(byte[] response) {
        b_2.b_3[] results = b_2.b_3.values();
        if (response.length < 2 || (response[0] & 0xFF) >= results.length) {
            result = b_2.b_3.OTA_RESULT_RECEIVED_INVALID_PACKET;
            return;
        }
        result = results[response[0] & 0xFF];
        progress = Math.min(response[1] & 0xFF, 100);
    }

    public void a() {
        acknowledged++;
    }
}
