package com.alvotro;

/**
 * The outcome of one request made through the native client: error is 0 on success, and then
 * value holds the answer; otherwise errorString says what went wrong. Callers read the fields
 * directly.
 */
public class Result<T> {
	public int error;
	public String errorString;
	public T value;

	public Result(int error, String errorString, T value) {
		this.error = error;
		this.errorString = errorString;
		this.value = value;
	}
}
