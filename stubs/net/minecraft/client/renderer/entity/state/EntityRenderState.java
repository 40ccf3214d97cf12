// Stand-in for the game's EntityRenderState (net.minecraft.client.renderer.entity.state): what a newer game's entity
// renderer extracts for a frame. Only CoolCatLib's EntityRenderStateMixin names it.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
