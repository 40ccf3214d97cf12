package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Objects;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.minecraft.resources.ResourceLocation;

/**
 * A handle to an armature by id. Two handles with the same id are equal;
 * {@link #get()} fetches the baked armature from {@link ArmatureLibrary}.
 */
public final class Armature{

	/** Placeholder armature with the id {@code coolcatcanvas:none}. */
	public static final Armature NONE = new Armature(ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "none"));

	private final ResourceLocation id;

	private Armature(ResourceLocation id){
		this.id = id;
	}

	public static Armature of(ResourceLocation id){
		return new Armature(id);
	}

	public static Armature of(String namespace, String path){
		return new Armature(ResourceLocation.fromNamespaceAndPath(namespace, path));
	}

	public ResourceLocation id(){
		return id;
	}

	/** The baked armature for this id, from {@link ArmatureLibrary}. */
	public BakedArmature get(){
		return ArmatureLibrary.get(id);
	}

	@Override
	public boolean equals(Object o){
		return this == o || (o instanceof Armature armature && id.equals(armature.id));
	}

	@Override
	public int hashCode(){
		return Objects.hash(id);
	}

	@Override
	public String toString(){
		return "Armature[" + id + "]";
	}
}
