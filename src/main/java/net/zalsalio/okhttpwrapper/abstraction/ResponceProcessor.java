/*
 * Converts an OkHttp response into a typed result, and may throw any exception while doing so.
 */
package net.zalsalio.okhttpwrapper.abstraction;

import okhttp3.Response;

public interface ResponceProcessor<T> {
	T getResult(Response response) throws Exception;
}
