/*
 * Holds an SDK version string with the list of protocol entries it reports.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import java.util.List;

public class Sdk {
    public String version;
    public List<Protocol> protocols;
}
