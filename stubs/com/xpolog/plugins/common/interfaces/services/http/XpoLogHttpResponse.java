/*
 * Stand-in for the host's HTTP response, which no registry serves: its status and body.
 */
package com.xpolog.plugins.common.interfaces.services.http;

public class XpoLogHttpResponse {
    private int statusCode;
    private String content;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
