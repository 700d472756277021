package jp.selsadex.kanjisenpai.android;

/**
 * Raw attribute resource ids, kept in this order.
 */
public final class StyleableAttributes {
    // The array of attribute ids
    public static final int[] NUMBER_PREFERENCE = {android.R.attr.max, 2130969187};
}
