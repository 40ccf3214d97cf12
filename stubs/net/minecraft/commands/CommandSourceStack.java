// Stand-in for the game's CommandSourceStack (net.minecraft.commands): who runs a command, and where its replies go.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class CommandSourceStack implements SharedSuggestionProvider {
    /** The replies sent to this source, in order; the stand-in prints each. */
    public final List<Component> messages = new ArrayList<>();

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component shown = message.get();
        messages.add(shown);
        System.out.println(shown.getString());
    }

    public void sendFailure(Component message) {
        Component shown = message.copy().withStyle(ChatFormatting.RED);
        messages.add(shown);
        System.out.println(shown.getString());
    }
}
