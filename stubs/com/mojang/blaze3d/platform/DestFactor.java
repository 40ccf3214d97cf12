// Stand-in for the game's DestFactor (com.mojang.blaze3d.platform): only what CoolCatLib names.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE,
    ONE_MINUS_SRC_ALPHA,
    ONE_MINUS_SRC_COLOR,
    ZERO
}
