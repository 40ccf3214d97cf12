/*
 * Exercises the event invoker through its public API: listeners are registered under phases, run
 * through one invoker object of the listener type, and their results folded into a single answer.
 * The tests check phase and band ordering, removal by unregister, that an INTERRUPT ends the
 * chain, holders that carry a value, defaults with no listeners, and that each listener type is
 * created once and then looked up.
 */
package net.lannetra.coolcatcore.internal.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventPhase;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;

import org.junit.jupiter.api.Test;

/** The phase and result rules of the event invoker. */
class EventInvokerImplTest {
    /**
     * Every test creates its invoker from a listener type of its own, since a second create for
     * the same type throws IllegalStateException, as the lookup test shows.
     */
    interface Ping { void onPing(List<String> seen); }
    interface Check { EventResult onCheck(List<String> seen); }
    interface Value { EventResultHolder<Integer> onValue(int value); }
    interface Combined { void onCombined(List<String> seen); }
    interface Looked { void onLooked(); }
    interface Asked { boolean onAsked(); }
    /**
     * A class rather than an interface, so create rejects it with IllegalArgumentException.
     */
    static final class NotAnInterface { }

    @Test
    void listenersRunPhaseByPhaseThenInRegistrationOrder() {
        EventInvoker<Ping> event = EventInvoker.create(Ping.class);
        event.register(EventPhase.LAST, seen -> seen.add("last"));
        event.register(seen -> seen.add("default 1"));
        event.register(EventPhase.FIRST, seen -> seen.add("first"));
        event.register(seen -> seen.add("default 2"));
        event.register(EventPhase.EARLY, seen -> seen.add("early"));

        List<String> seen = new ArrayList<>();
        event.invoker().onPing(seen);
        // Registration order counts only inside a phase: FIRST and EARLY run ahead of the two
        // defaults even though LAST and a default were registered first.
        assertEquals(List.of("first", "early", "default 1", "default 2", "last"), seen);

        seen.clear();
        // The FIRST band's invoker runs only the FIRST and EARLY listeners, while the LAST
        // listener still counts for hasListeners on the LAST band.
        event.invoker(EventPhase.Band.FIRST).onPing(seen);
        assertEquals(List.of("first", "early"), seen);
        assertTrue(event.hasListeners(EventPhase.Band.LAST));
    }

    @Test
    void unregisterRemovesTheListenerFromTheCombinedInvoker() {
        // The combiner is given the registered listeners and builds the one invoker they run
        // through; here it calls each in turn.
        EventInvoker<Combined> event = EventInvoker.create(Combined.class, listeners -> seen -> {
            for (Combined listener : listeners) listener.onCombined(seen);
        });
        Combined late = seen -> seen.add("late");
        event.register(EventPhase.LATE, late);
        event.register(seen -> seen.add("default"));
        // The first unregister returns true and the repeat false; with the LATE listener gone the
        // LAST band reports none, so LATE belongs to that band.
        assertTrue(event.unregister(late));
        assertFalse(event.unregister(late));
        assertFalse(event.hasListeners(EventPhase.Band.LAST));

        List<String> seen = new ArrayList<>();
        event.invoker().onCombined(seen);
        assertEquals(List.of("default"), seen);
    }

    @Test
    void anInterruptStopsTheListenersAfterIt() {
        EventInvoker<Check> event = EventInvoker.create(Check.class);
        List<String> seen = new ArrayList<>();
        // With no listeners the invoker still answers, with PASS.
        assertSame(EventResult.PASS, event.invoker().onCheck(seen));

        event.register(s -> { s.add("pass"); return EventResult.PASS; });
        event.register(s -> { s.add("stop"); return EventResult.INTERRUPT; });
        event.register(s -> { s.add("never"); return EventResult.PASS; });
        // The second listener's INTERRUPT is returned and the third is never called, so seen ends
        // at "stop".
        assertSame(EventResult.INTERRUPT, event.invoker().onCheck(seen));
        assertEquals(List.of("pass", "stop"), seen);
    }

    @Test
    void aHolderCarriesTheInterruptingValue() {
        EventInvoker<Value> event = EventInvoker.create(Value.class);
        assertFalse(event.invoker().onValue(1).isInterrupt());

        event.register(value -> EventResultHolder.pass());
        event.register(value -> EventResultHolder.interrupt(value * 10));
        // With 4 the first listener passes and the second interrupts with 4 * 10 = 40, which the
        // returned holder carries.
        EventResultHolder<Integer> outcome = event.invoker().onValue(4);
        assertEquals(40, outcome.getInterrupt().orElseThrow());
        assertTrue(EventResultHolder.<Integer>pass().getInterrupt().isEmpty());
    }

    @Test
    void aPrimitiveAnswerWithoutListenersIsItsDefault() {
        // Nothing is registered, so the boolean answer is false, the primitive default.
        assertFalse(EventInvoker.create(Asked.class).invoker().onAsked());
    }

    @Test
    void lookupFindsTheInvokerOfItsTypeOnly() {
        EventInvoker<Looked> event = EventInvoker.create(Looked.class);
        assertSame(event, EventInvoker.lookup(Looked.class));
        assertThrows(IllegalStateException.class, () -> EventInvoker.create(Looked.class));
        assertThrows(IllegalArgumentException.class, () -> EventInvoker.lookup(Runnable.class));
        assertThrows(IllegalArgumentException.class, () -> EventInvoker.create(NotAnInterface.class));
    }
}
