/*
 * Fails on the first public field of the init bundle's Messages class whose text is the NLS
 * placeholder, which means no key matched in its properties file.
 */
package tests.init;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import com.ibm.notes.java.init.Messages;

class InitBundleTest {
    @Test
    void everyMessageLoadsFromInitProperties() throws Exception {
        for (Field f : Messages.class.getFields()) {
            String text = (String) f.get(null);
            assertFalse(text.startsWith("NLS missing message"), f.getName() + ": " + text);
        }
    }
}
