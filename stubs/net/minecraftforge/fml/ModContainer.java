// Stand-in for Forge's ModContainer (net.minecraftforge.fml): one loaded mod, its info and its mod event bus.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final String displayName;
    private final IEventBus eventBus = new EventBus();
    private Object instance;

    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.displayName = displayName;
    }

    public String getModId() {
        return modId;
    }

    /**
     * Each call builds a new IModInfo that holds only the id and display name, whereas Forge
     * returns the mod's stored metadata.
     */
    public IModInfo getModInfo() {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public Object getMod() {
        return instance;
    }

    public void setMod(Object instance) {
        this.instance = instance;
    }
}
