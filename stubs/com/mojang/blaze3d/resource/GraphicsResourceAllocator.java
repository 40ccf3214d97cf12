// Stand-in for the game's GraphicsResourceAllocator (com.mojang.blaze3d.resource): only what CoolCatLib names.
package com.mojang.blaze3d.resource;

/** Where a post chain's intermediate targets come from; the stand-in allocates nothing. */
public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {
    };
}
