package com.google.android.ump;

/** Stand-in for Google's consent SDK (see README): an error of the consent flow. */
public class FormError {
	private final int code;
	private final String message;

	public FormError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public static final class ErrorCode {
		public static final int INTERNAL_ERROR = 1, INTERNET_ERROR = 2, INVALID_OPERATION = 3, TIME_OUT = 4;
	}
}
