// Stand-in for Minecraft's DefaultVertexFormat: the named vertex formats the mods pick.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
