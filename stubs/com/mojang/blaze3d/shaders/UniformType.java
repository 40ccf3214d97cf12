// Stand-in for the game's UniformType (com.mojang.blaze3d.shaders): only what CoolCatLib names.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
