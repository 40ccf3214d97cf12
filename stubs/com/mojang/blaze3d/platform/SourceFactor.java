// Stand-in for the game's SourceFactor (com.mojang.blaze3d.platform): only what CoolCatLib names.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    DST_COLOR,
    ONE,
    ONE_MINUS_SRC_ALPHA,
    SRC_ALPHA,
    ZERO
}
