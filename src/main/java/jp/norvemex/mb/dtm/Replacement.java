package jp.norvemex.mb.dtm;

/**
 * One entry of the billing filter's replacementList: an item-name prefix and the text put in its place.
 */
public class Replacement {
    private final String prefix;
    private final String replacement;

    public Replacement(String prefix, String replacement) {
        this.prefix = prefix;
        this.replacement = replacement;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getReplacement() {
        return replacement;
    }
}
