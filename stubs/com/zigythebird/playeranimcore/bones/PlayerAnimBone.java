// Stand-in for PlayerAnimationLib's PlayerAnimBone (com.zigythebird.playeranimcore.bones): one bone's transform.
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

public class PlayerAnimBone {
    private final String name;
    public final Vector3f position = new Vector3f();
    public final Vector3f rotation = new Vector3f();
    public final Vector3f scale = new Vector3f(1.0F);

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
