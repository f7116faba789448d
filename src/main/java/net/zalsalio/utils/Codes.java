/*
 * Names HTTP status numbers as int constants and offers a map from each number back to its
 * constant's name, so codes.get(404) returns "NOT_FOUND" and a number with no entry, such as 418,
 * returns null. The map is filled once in its instance initializer and then guards itself: put and
 * remove reject any key from 0 to 505, and clear always throws. The entries set here therefore
 * stay fixed, while keys outside that range can still be added.
 */
package net.zalsalio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP codes
 */
public class Codes {
	/** "Продолжаем" */
	public static final int CONTINUE = 100, SWITCHING_PROTOCOLS = 101,

	// Группа 2xx
	OK = 200, CREATED = 201, ACCEPTED = 202, NON_AUTHORITATIVE_INFORMATION = 203, NO_CONTENT = 204, RESET_CONTENT = 205,
			PARTIAL_CONTENT = 206,

	// Группа 3xx
	MULTIPLY_CHOISES = 300, MOVED_PERMANENTLY = 301, FOUND = 302, SEE_OTHER = 303, NOT_MODIFIED = 304, USE_PROXY = 305,
			UNUSED = 306, TEMPORARY_REDIRECT = 307,

	// Группа 4xx
	BAD_REQUEST = 400, UNAUTHORIZED = 401, PAYMENT_REQUIRED = 402, FORBIDDEN = 403, NOT_FOUND = 404,
			METHOD_NOT_ALLOWED = 405, NOT_ACCEPTABLE = 406, PROXY_AUTHENTICATION_REQUIRED = 407,
			REQUEST_TIMEOUT = 408, CONFLICT = 409, GONE = 410, LENGTH_REQUIRED = 411, PRECONDITION_FAILED = 412,
			REQUEST_ENTITY_TOO_LARGE = 413, REQUEST_URI_TOO_LONG = 414, UNSUPPORTED_MEDIA_TYPE = 415,
			REQUESTED_RANGE_NOT_SARISFIABLE = 416, EXPECTATION_FAILED = 417,

	// Группа 5xx
	INTERNAL_SERVER_ERROR = 500, NOT_IMPLEMENTED = 501, BAD_GATEWAY = 502, SERVICE_UNAVAILABLE = 503,
			GATEWAY_TIMEOUT = 504, HTTP_VERSION_NOT_SUPPORTED = 505;

	public static final Map<Integer, String> codes = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;

		// While true, put and remove skip the range check; it is true only during the initializer
		// below.
		protected boolean disableCheck = false;
		{
			// Lifted so that the puts below, whose keys all lie in the guarded range, are
			// accepted.
			disableCheck = true;
			try {
				put(CONTINUE, "CONTINUE");
				put(SWITCHING_PROTOCOLS, "SWITCHING_PROTOCOLS");
				// Группа 2xx
				put(OK, "OK");
				put(CREATED, "CREATED");
				put(ACCEPTED, "ACCEPTED");
				put(NON_AUTHORITATIVE_INFORMATION, "NON_AUTHORITATIVE_INFORMATION");
				put(NO_CONTENT, "NO_CONTENT");
				put(RESET_CONTENT, "RESET_CONTENT");
				put(PARTIAL_CONTENT, "PARTIAL_CONTENT");

				// Группа 3xx
				put(MULTIPLY_CHOISES, "MULTIPLY_CHOISES");
				put(MOVED_PERMANENTLY, "MOVED_PERMANENTLY");
				put(FOUND, "FOUND");
				put(SEE_OTHER, "SEE_OTHER");
				put(NOT_MODIFIED, "NOT_MODIFIED");
				put(USE_PROXY, "USE_PROXY");
				put(UNUSED, "UNUSED");
				put(TEMPORARY_REDIRECT, "TEMPORARY_REDIRECT");

				// Группа 4xx
				put(BAD_REQUEST, "BAD_REQUEST");
				put(UNAUTHORIZED, "UNAUTHORIZED");
				put(PAYMENT_REQUIRED, "PAYMENT_REQUIRED");
				put(FORBIDDEN, "FORBIDDEN");
				put(NOT_FOUND, "NOT_FOUND");
				put(METHOD_NOT_ALLOWED, "METHOD_NOT_ALLOWED");
				put(NOT_ACCEPTABLE, "NOT_ACCEPTABLE");

				put(PROXY_AUTHENTICATION_REQUIRED, "PROXY_AUTHENTICATION_REQUIRED");
				put(REQUEST_TIMEOUT, "REQUEST_TIMEOUT");
				put(CONFLICT, "CONFLICT");
				put(GONE, "GONE");
				put(LENGTH_REQUIRED, "LENGTH_REQUIRED");
				put(PRECONDITION_FAILED, "PRECONDITION_FAILED");
				put(REQUEST_ENTITY_TOO_LARGE, "REQUEST_ENTITY_TOO_LARGE");
				put(REQUEST_URI_TOO_LONG, "REQUEST_URI_TOO_LONG");
				put(UNSUPPORTED_MEDIA_TYPE, "UNSUPPORTED_MEDIA_TYPE");
				put(REQUESTED_RANGE_NOT_SARISFIABLE, "REQUESTED_RANGE_NOT_SARISFIABLE");
				put(EXPECTATION_FAILED, "EXPECTATION_FAILED");

				// Группа 5xx
				put(INTERNAL_SERVER_ERROR, "INTERNAL_SERVER_ERROR");
				put(NOT_IMPLEMENTED, "NOT_IMPLEMENTED");
				put(BAD_GATEWAY, "BAD_GATEWAY");
				put(SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE");
				put(GATEWAY_TIMEOUT, "GATEWAY_TIMEOUT");
				put(HTTP_VERSION_NOT_SUPPORTED, "HTTP_VERSION_NOT_SUPPORTED");

			} finally {
				// Reset in finally so the guard is back on even if a put throws.
				disableCheck = false;
			}
		}

		@Override
		public String put(Integer key, String value) {
			// Example: after construction put(600, "X") is stored, while put(404, "X") throws; a
			// null key fails on unboxing before anything is stored.
			if (key >= 0 && key <= 505 && !disableCheck)
				throw new IllegalArgumentException("Numbers between 0 and 505 not allowed");
			return super.put(key, value);
		}

		@Override
		public void clear() {
			// Always throws, since clearing would drop the guarded entries.
			throw new UnsupportedOperationException();

		}

		@Override
		public String remove(Object object) {
			// The argument is cast to Integer, so removing with a key of another type throws
			// ClassCastException.
			if ((Integer) object >= 0 && (Integer) object <= 505 && !disableCheck)
				throw new IllegalArgumentException("Numbers between 0 and 505 not allowed");
			return super.remove(object);
		}
	};

}
