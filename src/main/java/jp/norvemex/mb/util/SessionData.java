package jp.norvemex.mb.util;

import java.io.Serializable;

/**
 * One parsed SMS command (the eight values of Util.parseNotificationType) and the id of its
 * sms_reception_table row, handed to SmsNotificationService under "NotiService".
 */
public class SessionData implements Serializable {

    public int[] smsCommandIntArray;

    public long dbId;

    public SessionData() {
    }

    public SessionData(int[] smsCommandIntArray, long dbId) {
        this.smsCommandIntArray = smsCommandIntArray;
        this.dbId = dbId;
    }
}
