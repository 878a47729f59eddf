/*
 * Event carrying a server response's process name, status code, JSON data and message. The firing
 * source is kept by EventObject, and the fields are set only in the constructor.
 */
package com.torlelin.android.peggyai.Java.Class.Event;

import java.util.EventObject;

import org.json.JSONObject;

public class ServerResponseReceivedEvent extends EventObject
{
    private int status;
    private JSONObject data;
    /**
     * The message passed to the constructor is stored in this field and returned by getMessage.
     */
    private String error;
    private String process;

    public ServerResponseReceivedEvent(Object source, String process, int status, JSONObject data, String error)
    {
        super(source);

        this.process = process;
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public String getProcess()
    {
        return process;
    }

    public int getStatus()
    {
        return status;
    }

    public JSONObject getData()
    {
        return data;
    }

    public String getMessage()
    {
        return error;
    }
}
