package com.renvanix.l10s.common;

/**
 * A narrower ApiException that callers can catch on its own before the general case; it can wrap a
 * cause.
 */
public class ApiStatusException extends ApiException
{
    private static final long serialVersionUID = 1L;

    public ApiStatusException()
    {
        super(); // nop
    }

    public ApiStatusException(Exception e)
    {
        super(e);
    }
}
