/*
 * A styled span or a mention over message text, given by its start and length.
 */
package io.pelvilin.clientdata.message;

public record BodyRange(int start, int length, Style style, String mentionAci) {
    public enum Style {
        NONE, BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE
    }

    /**
     * Mentions use Style.NONE, so isStyled returns false for them.
     */
    public static BodyRange fromMentionAci(String aci, int start, int length) {
        return new BodyRange(start, length, Style.NONE, aci);
    }

    public static BodyRange fromStyle(Style style, int start, int length) {
        return new BodyRange(start, length, style, null);
    }

    public boolean isStyled() {
        return style != Style.NONE;
    }

    public boolean isMention() {
        return mentionAci != null;
    }
}
