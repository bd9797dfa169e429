package com.renvanix.l10s.common;

/**
 * Checked exception for API failures that can wrap the underlying exception as its cause.
 */
public class ApiException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ApiException()
    {
        super(); // nop
    }

    public ApiException(Exception e)
    {
        super(e);
    }
}
