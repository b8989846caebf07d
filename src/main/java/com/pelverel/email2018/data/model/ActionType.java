/*
 * Names the two kinds of queued action, each mapped by getCode to the integer stored in
 * EmailAction.actionType.
 */
package com.pelverel.email2018.data.model;

/**
 * Kind of a stored EmailAction: MASK writes the read and flag state, MOVE moves the message.
 */
public enum ActionType {
    MASK(1),
    MOVE(2);

    public int getCode() {
        return code;
    }

    private int code;

    ActionType(int code) {
        this.code = code;
    }
}
