/*
 * Stand-in for the host's HTTP call type, which no registry serves: GET, the one method the plugin calls.
 */
package com.xpolog.plugins.common.interfaces.services.http;

public enum CallType {
    GET
}
