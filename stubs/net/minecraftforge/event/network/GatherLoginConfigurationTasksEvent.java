// Stand-in for Forge's GatherLoginConfigurationTasksEvent (net.minecraftforge.event.network): posted when a connection
// starts its configuration phase, for mods to add the configuration tasks that run before the player joins.
package net.minecraftforge.event.network;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraftforge.eventbus.api.Event;

public class GatherLoginConfigurationTasksEvent extends Event {
    private final Connection connection;
    private final Consumer<ConfigurationTask> add;

    public GatherLoginConfigurationTasksEvent(Connection connection, Consumer<ConfigurationTask> add) {
        this.connection = connection;
        this.add = add;
    }

    public Connection getConnection() {
        return connection;
    }

    public void addTask(ConfigurationTask task) {
        add.accept(task);
    }
}
