/*
 * Read-only event payload posted on the EventBus: an int code selects the action, while data and
 * an optional extra carry values.
 */
package com.nordevik.common;

public class EventMessage {
    private int code;
    private Object data;
    private Object extra;

    /**
     * extra stays null with this constructor.
     */
    public EventMessage(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public EventMessage(int code, Object data, Object extra) {
        this.code = code;
        this.data = data;
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public Object getExtra() {
        return extra;
    }

}
