/*
 * Client mod constructor. When the mod is constructed, it initialises the client config manager
 * and registers a ClientPlayerEvents.LEAVE listener that clears the client-side server attachments
 * each time the event fires.
 */
package net.lannetra.coolcatcore.internal.core.client;

import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.lannetra.coolcatcore.internal.config.client.ClientConfigManager;

public final class CoolCatCoreClientConstructor implements ClientModConstructor {

    @Override
    public void onConstructMod() {
        ClientConfigManager.init();
        ClientPlayerEvents.LEAVE.register(player -> ServerAttachments.clearClient());
    }
}
