/*
 * Immutable pair of a non-null Uri and an int flag set, usable as a hash key; two keys are equal
 * only when both the Uri and the flags match.
 */
package app.jobs;

import android.net.Uri;

public final class UriKey
{
    private final int flags;
    private final Uri uri;

    public UriKey(Uri uri, int flags)
    {
        if (uri == null)
            throw new IllegalArgumentException("URI must not be null.");

        this.uri = uri;
        this.flags = flags;
    }

    public int getFlags()
    {
        return flags;
    }

    public Uri getUri()
    {
        return uri;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof UriKey))
            return false;

        UriKey that = (UriKey) o;
        return !(flags != that.flags || !uri.equals(that.uri));
    }

    @Override
    public int hashCode()
    {
        // XOR mixes the flags into the Uri hash, so equal keys always share a hash.
        return uri.hashCode() ^ flags;
    }
}
