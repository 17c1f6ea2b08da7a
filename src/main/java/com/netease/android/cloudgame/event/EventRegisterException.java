/*
 * An unchecked exception that carries only a message.
 */
package com.netease.android.cloudgame.event;

public class EventRegisterException extends RuntimeException {

    public EventRegisterException(String message) {
        super(message);
    }
}
