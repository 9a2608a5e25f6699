package com.lanrivel.gimbal.popup;

import android.content.Context;
import android.os.Handler;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.download.CameraMessage;

/**
 * Row of HDR modes (0 on, 1 off); a pick is sent as WINDOW_HDR with the index.
 */
public class HdrPopup extends IconRowPopup {

    public HdrPopup(Context context, Handler handler, int currentIndex) {
        super(context, handler, currentIndex, CameraMessage.MessageType.WINDOW_HDR,
                new int[]{R.string.icon_hdr_on, R.string.icon_hdr_off});
    }
}
