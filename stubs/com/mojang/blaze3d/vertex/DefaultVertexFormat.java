// Stand-in for the game's DefaultVertexFormat (com.mojang.blaze3d.vertex): only the formats CoolCatLib names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat();
    public static final VertexFormat POSITION_TEX = new VertexFormat(VertexFormat.Element.POSITION, VertexFormat.Element.UV0);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(VertexFormat.Element.POSITION,
            VertexFormat.Element.UV0, VertexFormat.Element.COLOR);
}
