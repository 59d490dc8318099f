package jp.norvemex.mb.util;

/**
 * Told when the SMS history has been cleared.
 */
public interface DeleteListener {
    void onDeleteCompleted();
}
