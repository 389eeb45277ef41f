package com.alvotro;

/**
 * Told once, through update, when the result of an AsynchResult has come in.
 */
public interface AsynchResultObserver<T> {
	void update(Result<T> result);
}
