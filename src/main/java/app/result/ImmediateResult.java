package app.result;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A {@link BasePendingResult} class for Google Play Services
 * that answers failed results with a fixed result.
 *
 * @param <R> the type of the result
 */
public final class
	ImmediateResult<R extends Result>
extends
	BasePendingResult<R> {
	
	
	public final R result;
	public final int mode; //  0 - Looper.getMainLooper(), 1 - GoogleApiClient
	
	
	public ImmediateResult(GoogleApiClient client, Result result) {
		super(client);
		mode = 1;
		// Unchecked cast: a result of the wrong type only fails later, where it is used as R.
		this.result = (R) result;
	}
	
	
	public ImmediateResult(Result result) {
		 // Without a client, the result is bound to the main looper.
		 super(Looper.getMainLooper());
		 mode = 0;
		 this.result = (R) result;
	}
	
	
	@Override
	public final R createFailedResult(Status status) {
		// Mode 0 returns the fixed result only when the failure code equals that result's own code
		// and throws otherwise; mode 1 always returns it.
		switch (mode) {
		case 0:
			if (status.getStatusCode() != result.getStatus().getStatusCode())
				throw new UnsupportedOperationException(
					"Creating failed results is not supported"
				);
			
			return result;
		
		default:
			return result;
		}
	}
}
