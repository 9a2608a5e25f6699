package com.lanrivel.gimbal.popup;

import android.content.Context;
import android.os.Handler;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.download.CameraMessage;

/**
 * Row of flash modes (0 auto, 1 off, 2 on, 3 torch); a pick is sent as WINDOW_FLASH with the index.
 */
public class FlashPopup extends IconRowPopup {

    public FlashPopup(Context context, Handler handler, int currentIndex) {
        super(context, handler, currentIndex, CameraMessage.MessageType.WINDOW_FLASH, new int[]{
                R.string.icon_flash_auto, R.string.icon_flash_off, R.string.icon_flash_on, R.string.icon_flash_torch});
    }
}
