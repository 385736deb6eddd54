/*
 * Checks that ErrorCodeException rejects an empty message by throwing IllegalArgumentException
 * with a fixed text.
 */
package app.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeExceptionTest {
    @Test
    public void emptyMessageIsRefused() {
        try {
            new ErrorCodeException("", 3);
            // This line is reached only if the constructor returned normally. The resulting
            // AssertionError is not caught by the IllegalArgumentException handler, so the test
            // fails.
            throw new AssertionError("an empty message was taken");
        } catch (IllegalArgumentException e) {
            assertEquals("Provided message must not be empty.", e.getMessage());
        }
    }
}
