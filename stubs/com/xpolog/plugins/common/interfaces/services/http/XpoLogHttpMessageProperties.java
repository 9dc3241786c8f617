/*
 * Stand-in for the host's HTTP request, which no registry serves: what XpoLogHttpService sends.
 */
package com.xpolog.plugins.common.interfaces.services.http;

import java.util.Map;

public class XpoLogHttpMessageProperties {
    private String baseUrl;
    private Map<String, String> headerProperties;
    private Map<String, String> params;
    private CallType callType;
    private String charset;
    private String responseLineSeparator;
    private XpoLogHttpSecureConnectionParams xpoLogHttpSecureConnectionParams;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Map<String, String> getHeaderProperties() {
        return headerProperties;
    }

    public void setHeaderProperties(Map<String, String> headerProperties) {
        this.headerProperties = headerProperties;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getResponseLineSeparator() {
        return responseLineSeparator;
    }

    public void setResponseLineSeparator(String responseLineSeparator) {
        this.responseLineSeparator = responseLineSeparator;
    }

    public XpoLogHttpSecureConnectionParams getXpoLogHttpSecureConnectionParams() {
        return xpoLogHttpSecureConnectionParams;
    }

    public void setXpoLogHttpSecureConnectionParams(XpoLogHttpSecureConnectionParams xpoLogHttpSecureConnectionParams) {
        this.xpoLogHttpSecureConnectionParams = xpoLogHttpSecureConnectionParams;
    }

    /**
     * The host chooses among its HTTP clients by this name; the stand-in has one, so it is unused.
     */
    public void setPreferredHttpService(String preferredHttpService) {
    }
}
