/*
 * Plain holder for a message type and its response text, both strings read and written only
 * through getters and setters.
 */
package com.obroren.htcviveserver.model;

public class RespModel {

    private String msg_type;
    private String response;

    public String getMsg_type() {

        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

}
