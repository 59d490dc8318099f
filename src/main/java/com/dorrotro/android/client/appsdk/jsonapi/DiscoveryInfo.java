/*
 * Wraps the list of authenticators reported as available.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import java.util.List;

public class DiscoveryInfo {
    public List<AuthInfo> availableAuthenticators;
}
