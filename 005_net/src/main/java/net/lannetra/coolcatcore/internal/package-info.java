/**
 * Marks everything in the internal package as outside the public API.
 */
@ApiStatus.Internal
package net.lannetra.coolcatcore.internal;

import org.jetbrains.annotations.ApiStatus;
