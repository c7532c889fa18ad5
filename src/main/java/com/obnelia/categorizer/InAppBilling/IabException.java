/*
 * Checked exception that carries an IabResult. Every constructor ends in the (result, cause) form,
 * which uses the result's message as the exception message and keeps the result so getResult can
 * return it.
 */
package com.obnelia.categorizer.InAppBilling;

public class IabException extends Exception
{
    IabResult mResult;

    public IabException( IabResult r )
    {
        this( r, null );
    }

    public IabException( int response, String message)
    {
        this( new IabResult( response, message ) );
    }

    public IabException( IabResult r, Exception cause )
    {
        super( r.getMessage(), cause );
        mResult = r;
    }

    public IabException( int response, String message, Exception cause )
    {
        this( new IabResult( response, message ), cause );
    }

    // Returns the IAB Result (contains the response code and the message)
    public IabResult getResult()
    {
        return mResult;
    }
}
