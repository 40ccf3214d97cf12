package net.lannetra.coolcatcore.api.item;

import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.client.gui.ItemDecorator;

/**
 * An interface to add Item decorators for an Item to be rendered.
 */
public interface DecoratedItem {

    /**
     * Construct and add Item decorators for the Item.
     *
     * @param decorators Item Decorator Consumer.
     */
    void registerDecorators(Consumer<ItemDecorator> decorators);

}
