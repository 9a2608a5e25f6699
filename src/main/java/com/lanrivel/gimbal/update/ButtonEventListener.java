/*
 * Reports one ButtonEvent: no event, a button press, or a slider moved down or up, with 1s and 3s
 * variants.
 */
package com.lanrivel.gimbal.update;

public interface ButtonEventListener {

    enum ButtonEvent {
        NONE, BUTTON, SLIDER_DOWN, SLIDER_UP, SLIDER_DOWN_1S, SLIDER_UP_1S, SLIDER_DOWN_3S, SLIDER_UP_3S
    }

    void onButtonEvent(ButtonEvent event);
}
