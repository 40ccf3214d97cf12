/**
 * Marks this platform core package as internal API through the ApiStatus annotation.
 */
@ApiStatus.Internal
package net.lannetra.coolcatcore.internal.core.forge;

import org.jetbrains.annotations.ApiStatus;
