/*
 * Maps the underline names that callers use onto docx4j's UnderlineEnumeration values. Each
 * constant holds exactly one library value, and getValue returns it.
 */
package com.alvemex.pageofficeext.word;

import org.docx4j.wml.UnderlineEnumeration;

/**
 * 下划线类型，对应Open XML的下划线枚举值。
 */
public enum WdUnderlineExt {
    /**
     * NONE is an explicit "no underline" value, not an absent setting.
     */
    wdUnderlineNone(UnderlineEnumeration.NONE),
    wdUnderlineSingle(UnderlineEnumeration.SINGLE),
    wdUnderlineWords(UnderlineEnumeration.WORDS),
    wdUnderlineDouble(UnderlineEnumeration.DOUBLE),
    wdUnderlineDotted(UnderlineEnumeration.DOTTED),
    wdUnderlineThick(UnderlineEnumeration.THICK),
    wdUnderlineDash(UnderlineEnumeration.DASH),
    wdUnderlineDotDash(UnderlineEnumeration.DOT_DASH),
    wdUnderlineDotDotDash(UnderlineEnumeration.DOT_DOT_DASH),
    /**
     * The names don't always line up: Wavy maps to WAVE.
     */
    wdUnderlineWavy(UnderlineEnumeration.WAVE),
    wdUnderlineDottedHeavy(UnderlineEnumeration.DOTTED_HEAVY),
    /**
     * DashHeavy maps to DASHED_HEAVY, and the next two heavy constants carry the library's
     * DASH_DOT order.
     */
    wdUnderlineDashHeavy(UnderlineEnumeration.DASHED_HEAVY),
    wdUnderlineDotDashHeavy(UnderlineEnumeration.DASH_DOT_HEAVY),
    wdUnderlineDotDotDashHeavy(UnderlineEnumeration.DASH_DOT_DOT_HEAVY),
    wdUnderlineWavyHeavy(UnderlineEnumeration.WAVY_HEAVY),
    wdUnderlineDashLong(UnderlineEnumeration.DASH_LONG),
    wdUnderlineWavyDouble(UnderlineEnumeration.WAVY_DOUBLE),
    wdUnderlineDashLongHeavy(UnderlineEnumeration.DASH_LONG_HEAVY);

    /**
     * The library value is fixed per constant and never changes.
     */
    private final UnderlineEnumeration value;

    WdUnderlineExt(UnderlineEnumeration value) {
        this.value = value;
    }

    public UnderlineEnumeration getValue() {
        return value;
    }
}
