/*
 * Checks StateRegistry.register: each class name is kept once, a class without a no-argument
 * constructor is refused, and a call after saving is refused before any recreator is made.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class StateRegistryTest {

    /**
     * Its implicit public no-argument constructor is what register accepts.
     */
    public static class Restorer implements StateRegistry.StateRestorer {
        @Override
        public void restore(StateOwner owner) {
        }
    }

    public static class NoDefault extends Restorer {
        /**
         * Its only constructor takes an argument, so register must refuse it.
         */
        public NoDefault(String state) {
        }
    }

    @Test
    public void registerRecordsTheClassName() {
        StateRegistry registry = new StateRegistry();
        registry.register(Restorer.class);
        registry.register(Restorer.class);
        // Two registrations of one class leave a single name, as classes is a set.
        assertEquals(Collections.singleton(Restorer.class.getName()), registry.recreator.classes);
    }

    @Test
    public void registerRefusesLateCallsAndClassesWithoutDefaultConstructor() {
        StateRegistry registry = new StateRegistry();
        IllegalArgumentException noDefault = assertThrows(IllegalArgumentException.class,
                () -> registry.register(NoDefault.class));
        assertTrue(noDefault.getMessage().contains("NoDefault must have default constructor"));
        // The recreator already exists after the refused call, but no name was added to it.
        assertTrue(registry.recreator.classes.isEmpty());

        StateRegistry saved = new StateRegistry();
        saved.saveAllowed = false;
        IllegalStateException late = assertThrows(IllegalStateException.class,
                () -> saved.register(Restorer.class));
        assertEquals("Can not perform this action after onSaveInstanceState", late.getMessage());
        // With saveAllowed false the call fails before the recreator is created, so it stays null.
        assertNull(saved.recreator);
    }
}
