package jp.norvemex.mb.util;

/**
 * One row of the SMS history list: the row id, the formatted reception time and the type label.
 */
public class SmsItem {
    public final long id;
    public final String time;
    public final String type;

    public SmsItem(long id, String time, String type) {
        this.id = id;
        this.time = time;
        this.type = type;
    }
}
