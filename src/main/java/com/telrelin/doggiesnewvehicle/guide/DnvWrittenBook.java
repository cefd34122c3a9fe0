/*
 * Turns the guide for a language into a written book stack, with the guide title and a fixed
 * author. Each page is a copy of the stored component, passed through without filtering.
 */
package com.telrelin.doggiesnewvehicle.guide;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

public final class DnvWrittenBook {
    private DnvWrittenBook() {}

    public static ItemStack create(String language) {
        // An unknown language throws here, before any stack is created.
        var book = DnvGuideBooks.book(language);
        var stack = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = book.pages().stream()
            .map(page -> Filterable.<Component>passThrough(page.copy())).toList();
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(Filterable.passThrough(book.title()), "DNV", 0, pages, true));
        return stack;
    }
}
