// Stand-in for the game's FilterMode (com.mojang.blaze3d.textures).
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
