package unnamed;

public final class Validator {
    static boolean isEmpty(String str) {
        return !((str != null && str.length() > 0) ? true : false);
    }

    /**
     * maxLength is inclusive: with 10, a 10-character string passes and 11 fails.
     */
    public static boolean isWithinLength(String str, int maxLength) {
        return (str == null || str.length() == 0 || str.length() > maxLength) ? false : true;
    }

    public static boolean isHttpUrl(String str) {
        return (str == null || str.length() == 0 || str.length() > 255 || !(str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))) ? false : true;
    }

    // A missing label is accepted; a given one must be 1 to 64 characters long.
    public static boolean isValidLabel(String str) {
        return (str == null || (str.length() != 0 && str.length() <= 64)) ? true : false;
    }
}
