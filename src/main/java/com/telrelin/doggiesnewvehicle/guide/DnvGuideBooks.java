/*
 * Builds the guide books once, from JSON resources for two languages, and returns them by language
 * code. Each entry's paragraphs are word-wrapped into lines. The book starts with index pages of
 * clickable entry titles, followed by each entry's body pages. Every body page ends with a link
 * back to the index page that lists its entry. All chapter page numbers are worked out before any
 * page is built, so the index links can point forward.
 */
package com.telrelin.doggiesnewvehicle.guide;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class DnvGuideBooks {
    /**
     * WIDTH is measured in the units returned by width(). BODY_LINES and INDEX_LINES cap how many
     * body lines or index links fit on one page below its heading.
     */
    public static final int WIDTH = 114, BODY_LINES = 11, INDEX_LINES = 10;
    /**
     * Both books load eagerly here, so a missing or malformed guide for either language fails
     * class initialisation rather than a later lookup.
     */
    private static final Map<String, Book> BOOKS = Map.of("zh_cn", load("zh_cn"), "en_us", load("en_us"));

    /**
     * chapters maps each entry id to the 1-based page where its body starts, kept in source order.
     */
    public record Book(String title, List<Component> pages, Map<String, Integer> chapters) {}

    private record Entry(String id, String title, List<Component> lines) {}

    private DnvGuideBooks() {}

    public static Book book(String language) {
        Book book = BOOKS.get(language);
        if (book == null) {
            throw new IllegalArgumentException("Unknown DNV guide language: " + language);
        }
        return book;
    }

    private static Book load(String language) {
        String resource = "/assets/doggiesnewvehicle/guides/" + language + ".json";
        InputStream stream = DnvGuideBooks.class.getResourceAsStream(resource);
        if (stream == null) throw new IllegalStateException("Missing DNV guide " + resource);
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            var entries = new ArrayList<Entry>();
            for (var element : root.getAsJsonArray("entries")) {
                var object = element.getAsJsonObject();
                var lines = new ArrayList<Component>();
                String title = object.get("title").getAsString();
                if (width(title) > WIDTH) throw new IllegalArgumentException("Guide heading too wide: " + title);
                for (var paragraph : object.getAsJsonArray("text")) {
                    // An empty component between paragraphs gives a blank line; the first
                    // paragraph gets none.
                    if (!lines.isEmpty()) lines.add(Component.empty());
                    lines.addAll(wrap(paragraph.getAsString()));
                }
                entries.add(new Entry(object.get("id").getAsString(), title, List.copyOf(lines)));
            }
            // This is ceiling division: 23 entries give 3 index pages, so the first body starts on
            // page 4.
            int indexPages = (entries.size() + INDEX_LINES - 1) / INDEX_LINES;
            int nextPage = indexPages + 1;
            var chapters = new LinkedHashMap<String, Integer>();
            for (Entry entry : entries) {
                // put returns the earlier page for a repeated id, so a duplicate aborts loading
                // instead of silently overwriting a chapter link.
                if (chapters.put(entry.id(), nextPage) != null)
                    throw new IllegalArgumentException("Duplicate guide entry");
                // An entry takes ceil(lines / BODY_LINES) pages. An entry with no lines takes none
                // and shares its start page with the next entry.
                nextPage += (entry.lines().size() + BODY_LINES - 1) / BODY_LINES;
            }
            // nextPage is one past the last page, so any value above 101 means more than 100
            // pages.
            if (nextPage > 101) throw new IllegalArgumentException(
                "Vanilla guide exceeds 100 pages: " + language + " / " + (nextPage - 1));
            var pages = new ArrayList<Component>();
            String contents = root.get("contents").getAsString(), back = root.get("back").getAsString();
            for (int start = 0; start < entries.size(); start += INDEX_LINES) {
                var page = Component.literal(contents + "\n\n");
                for (int index = start; index < Math.min(entries.size(), start + INDEX_LINES); index++) {
                    Entry entry = entries.get(index);
                    page.append(link(entry.title(), chapters.get(entry.id()))).append("\n");
                }
                pages.add(page);
            }
            for (int sourceIndex = 0; sourceIndex < entries.size(); sourceIndex++) {
                Entry entry = entries.get(sourceIndex);
                for (int start = 0; start < entry.lines().size(); start += BODY_LINES) {
                    var page = Component.literal(entry.title() + "\n\n");
                    for (int index = start; index < Math.min(entry.lines().size(), start + BODY_LINES); index++) {
                        // Each page gets its own copy of the line rather than the component held
                        // in the entry.
                        page.append(entry.lines().get(index).copy()).append("\n");
                    }
                    // An entry at source index 13 is listed on the second index page, so 13 / 10 +
                    // 1 = 2.
                    page.append(link(back, sourceIndex / INDEX_LINES + 1));
                    pages.add(page);
                }
            }
            return new Book(root.get("title").getAsString(), List.copyOf(pages), Collections.unmodifiableMap(chapters));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read " + resource, exception);
        }
    }

    private static Component link(String text, int page) {
        return Component.literal(text).withStyle(style -> style.withColor(ChatFormatting.DARK_BLUE)
            .withClickEvent(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, Integer.toString(page))));
    }

    /**
     * Estimates rendered width: 4 for a space, 7 for @ or ~, 6 for other ASCII and 9 otherwise. So
     * "Hi there" is 6+6+4+5*6 = 46.
     */
    public static int width(String text) {
        return text.codePoints().map(code -> code == ' ' ? 4 : code == '@' || code == '~' ? 7 : code < 128 ? 6 : 9).sum();
    }

    private static List<Component> wrap(String text) {
        var atoms = new ArrayList<Atom>();
        // Each token is a [[name]] keybind, a run of ASCII letters and digits kept together as one
        // word, or any single character, including a newline.
        Matcher matcher = Pattern.compile("\\[\\[([^]]+)]]|[A-Za-z0-9]+|.", Pattern.DOTALL).matcher(text);
        while (matcher.find()) {
            if (matcher.group(1) != null) atoms.add(new Atom(matcher.group(1), true));
            else if (width(matcher.group()) > WIDTH) {
                matcher.group().codePoints().forEach(code -> atoms.add(new Atom(new String(Character.toChars(code)), false)));
            } else atoms.add(new Atom(matcher.group(), false));
        }
        var lines = new ArrayList<Component>();
        MutableComponent line = Component.empty();
        int used = 0;
        for (Atom atom : atoms) {
            // A keybind counts as a full line, so it always ends up on a line by itself.
            int width = atom.key() ? WIDTH : width(atom.text());
            // With 110 used, a 6-wide word gives 116 > 114, so the current line is closed and the
            // word starts the next one.
            if (atom.text().equals("\n") || used + width > WIDTH) {
                lines.add(line);
                line = Component.empty();
                used = 0;
                // The newline itself, or a space at a break, is dropped instead of starting the
                // new line.
                if (atom.text().equals("\n") || atom.text().equals(" ")) continue;
            }
            if (used == 0 && atom.text().equals(" ")) continue;
            line.append(atom.key() ? Component.keybind(atom.text()) : Component.literal(atom.text()));
            used += width;
        }
        // A trailing empty line is not added, but empty lines closed by a newline stay.
        if (used > 0) lines.add(line);
        return lines;
    }

    private record Atom(String text, boolean key) {}
}
