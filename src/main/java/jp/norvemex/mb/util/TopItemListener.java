package jp.norvemex.mb.util;

/**
 * Marks an activity whose list rows (TopListAdapter, SmsListAdapter) start the next screen from it.
 */
public interface TopItemListener {
}
