package jp.norvemex.mb.util;

import java.io.Serializable;

/**
 * Has no state of its own; marked Serializable.
 */
public class SessionData implements Serializable {

    public SessionData() {
    }
}
