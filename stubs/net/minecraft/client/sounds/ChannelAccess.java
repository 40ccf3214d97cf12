// Stand-in for the game's ChannelAccess (net.minecraft.client.sounds): the playing channels.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import org.jetbrains.annotations.Nullable;

public class ChannelAccess {
    private final Library library;
    private final List<Channel> channels = new ArrayList<>();

    public ChannelAccess(Library library) {
        this.library = library;
    }

    /** A new channel, or null when there is no device. */
    public @Nullable Channel createChannel() {
        Channel channel = library.acquireChannel();
        if (channel != null) {
            channels.add(channel);
        }
        return channel;
    }

    public void executeOnChannels(Consumer<Stream<Channel>> task) {
        task.accept(List.copyOf(channels).stream());
    }

    /** Frees the channels that finished playing. */
    public void scheduleTick() {
        channels.removeIf(channel -> {
            if (channel.stopped()) {
                channel.destroy();
                return true;
            }
            return false;
        });
    }
}
