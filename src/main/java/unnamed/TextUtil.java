/*
 * True when text is neither null nor empty, using TextUtils.isEmpty.
 */
package unnamed;

import android.text.TextUtils;

public final class TextUtil {
    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }
}
