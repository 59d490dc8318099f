/*
 * Holds an optional notification ID, nested under the gcm field.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

public class Notify {
    public static class NotificationID {
        public String id;
    }

    public NotificationID gcm;
}
