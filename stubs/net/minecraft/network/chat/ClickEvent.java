// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat or book text does.
package net.minecraft.network.chat;

public record ClickEvent(ClickEvent.Action action, String value) {
    public enum Action {
        SUGGEST_COMMAND,
        CHANGE_PAGE
    }
}
