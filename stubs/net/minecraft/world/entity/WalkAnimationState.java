// Stand-in for the game's WalkAnimationState (net.minecraft.world.entity): the limb-swing cycle of a living entity.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Sets the swing speed and carries the cycle on by it, as one tick of walking does. */
    public void update(float speed) {
        // The speed is set outright here, where the game eases toward it.
        this.speedOld = this.speed;
        this.speed = speed;
        this.position += speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
