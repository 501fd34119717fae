package app.result;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A {@link BasePendingResult} class for Google Play Services.
 * Creating failed results is not supported.
 *
 * @param <R> the type of the result
 */
public final class
	ThrowingResult<R extends Result>
extends
	BasePendingResult<R> {
	
	
	/**
	 * Every failed result this pending result would need ends in an exception.
	 */
	public ThrowingResult(GoogleApiClient client) {
		super(client);
	}
	
	
	@Override
	public final R createFailedResult(Status status) {
		// A failure forced by the base class, for example on cancel or timeout, throws here
		// instead of yielding a result.
		throw new UnsupportedOperationException("Creating failed results is not supported");
	}
}
