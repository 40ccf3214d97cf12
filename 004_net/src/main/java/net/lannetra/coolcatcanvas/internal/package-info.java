/**
 * Marks this package as internal API through the annotation.
 */
@ApiStatus.Internal
package net.lannetra.coolcatcanvas.internal;

import org.jetbrains.annotations.ApiStatus;
