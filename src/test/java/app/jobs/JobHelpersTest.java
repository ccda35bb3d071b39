/*
 * Checks two helpers: ThrowingJobValidator, which wraps a validator returning a list of error
 * strings and turns them into a ValidationException, and UriKey, an equality key made of a Uri and
 * an int flags value.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobHelpersTest {

    @Test
    public void throwingValidatorPassesOnlyANullResult() {
        List<String> errors = Arrays.asList("no tag", "no service");
        ThrowingJobValidator validator = new ThrowingJobValidator(job -> errors);
        // validate hands back the wrapped validator's list itself, not a copy.
        assertSame(errors, validator.validate(null));
        ThrowingJobValidator.ValidationException thrown =
                assertThrows(ThrowingJobValidator.ValidationException.class, () -> validator.validateOrThrow(null));
        // The first error follows the colon and each later one goes on a new line after "  - ".
        assertEquals("JobParameters is invalid: no tag\n  - no service", thrown.getMessage());

        // An empty list still throws; only a null result passes validateOrThrow.
        assertThrows(ThrowingJobValidator.ValidationException.class,
                () -> new ThrowingJobValidator(job -> Collections.emptyList()).validateOrThrow(null));
        new ThrowingJobValidator(job -> null).validateOrThrow(null);
    }

    @Test
    public void uriKeysAreEqualOnlyForTheSameUriAndFlags() {
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        UriKey key = new UriKey(uri, 1);
        // Keys compare by Uri value and flags, so two separately parsed equal Uris match and hash
        // the same.
        assertEquals(key, new UriKey(Uri.parse("content://media/external/audio/media/7"), 1));
        assertEquals(key.hashCode(), new UriKey(Uri.parse("content://media/external/audio/media/7"), 1).hashCode());
        assertNotEquals(key, new UriKey(uri, 2));
        assertNotEquals(key, new UriKey(Uri.parse("content://media/external/audio/media/8"), 1));
        // A key never equals a bare Uri, even the one it wraps.
        assertNotEquals(key, uri);
        // A null Uri is rejected in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new UriKey(null, 1));
    }
}
