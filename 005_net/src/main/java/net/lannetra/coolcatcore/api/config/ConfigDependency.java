package net.lannetra.coolcatcore.api.config;

import java.util.function.Predicate;

/**
 * A predicate that a source setting's value must satisfy.
 */
public record ConfigDependency<V>(ConfigValue<V> source, Predicate<? super V> condition) {
    public boolean isMet() {
        return this.condition.test(this.source.get());
    }

    public boolean isMetBy(Object sourceValue) {
        // Tests a supplied value in place of the stored one. The cast is unchecked, so a value of
        // the wrong type fails only inside the condition.
        return this.condition.test((V) sourceValue);
    }
}
