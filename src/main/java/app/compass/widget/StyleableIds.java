/*
 * Holds fixed int arrays, each assigned once in the static initializer. The three preference
 * arrays all point at one shared zero-length array, so they compare equal with == and any index
 * into them throws. final fixes only the references; the array contents stay writable.
 */
package app.compass.widget;

public final class StyleableIds {
    public static final int[] pickerAttrs;
    public static final int[] dialogAttrs;
    public static final int[] toolbarAttrs;
    public static final int[] iconAttrs;
    public static final int[] chipAttrs;
    public static final int[] emptyAttrs;
    public static final int[] PREFERENCE_ATTRS;
    public static final int[] STYLE_PREFERENCE_ATTRS;
    public static final int[] YOUTUBE_PREFERENCE_ATTRS;

    static {
        pickerAttrs = new int[] {2130968839, 2130968841, 2130968848};
        dialogAttrs = new int[] {2130968837, 2130968838, 2130968839, 2130968849};
        toolbarAttrs = new int[] {2130968835, 2130968836, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847};
        iconAttrs = new int[] {2130969363};
        chipAttrs = new int[] {2130969427, 2130969428, 2130969429};
        emptyAttrs = new int[0];
        // The custom preferences read no index from these
        PREFERENCE_ATTRS = emptyAttrs;
        STYLE_PREFERENCE_ATTRS = emptyAttrs;
        YOUTUBE_PREFERENCE_ATTRS = emptyAttrs;
    }
}
