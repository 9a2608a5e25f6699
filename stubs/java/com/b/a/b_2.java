// Stand-in for the OTA helper library's result types (com.b.a), written for this project.
package com.b.a;

public class b_2 {

    public enum b_3 {
        OTA_RESULT_SUCCESS,
        OTA_RESULT_PKT_LEN_ERROR,
        OTA_RESULT_PKT_CHECKSUM_ERROR,
        OTA_RESULT_FW_VERIFY_ERROR,
        OTA_RESULT_FW_SIZE_ERROR,
        OTA_RESULT_SEND_META_ERROR,
        OTA_RESULT_META_RESPONSE_TIMEOUT,
        OTA_RESULT_DATA_RESPONSE_TIMEOUT,
        OTA_RESULT_RECEIVED_INVALID_PACKET,
        OTA_RESULT_OPEN_FIRMWAREFILE_ERROR,
        OTA_RESULT_DEVICE_NOT_SUPPORT_OTA
    }
}
