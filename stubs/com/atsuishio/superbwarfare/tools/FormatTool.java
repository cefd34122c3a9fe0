// Stand-in for Superb Warfare's FormatTool: string formatting helpers.
package com.atsuishio.superbwarfare.tools;

public class FormatTool {
    public static final FormatTool INSTANCE = new FormatTool();

    /** "MainGun" becomes "main_gun". */
    public String camelToSnake(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && text.charAt(i - 1) != '_') out.append('_');
                out.append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
