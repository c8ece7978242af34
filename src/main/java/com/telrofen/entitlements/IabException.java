/*
 * Wraps an IabResult as a checked exception. The other constructors all delegate to the
 * (IabResult, Exception) one, which uses the result's message as the exception message and keeps
 * the result for getResult().
 */
package com.telrofen.entitlements;

public class IabException extends Exception {
    private static final long serialVersionUID = -3496959771420604669L;
    
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    /** Returns the IABResult (and status code) that led to this exception. */
    public IabResult getResult() { return mResult; }
}
