// Stand-in for Minecraft's MutableComponent (the game isn't available here): literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String key, text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** Either a translation key with its arguments, or a literal text (key null). */
    MutableComponent(String key, String text, Object[] args) { this.key = key; this.text = text; this.args = args; }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent withStyle(Style style) { return setStyle(style); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) withStyle(f);
        return this;
    }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    /** Own text: the literal, or the translation looked up in the current Language with %s / %n$s filled. */
    public String contentString() { return key == null ? text : format(Language.getInstance().getOrDefault(key), args); }

    private static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { sb.append(c); continue; }
            int j = i + 1, index = -1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (pattern.charAt(i + 1) == 's') {
                index = next++;
                i++;
            } else if (pattern.charAt(i + 1) == '%') {
                sb.append('%');
                i++;
                continue;
            } else { sb.append(c); continue; }
            // Here an out-of-range index and a null argument both give empty text. The game shows
            // the raw pattern for a bad index and "null" for a null argument.
            Object a = index >= 0 && index < args.length ? args[index] : null;
            sb.append(a instanceof Component comp ? comp.getString() : a == null ? "" : String.valueOf(a));
        }
        return sb.toString();
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(contentString());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }
    @Override public String toString() { return getString(); }
}
