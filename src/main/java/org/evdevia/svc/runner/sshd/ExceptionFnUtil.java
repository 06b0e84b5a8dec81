package org.evdevia.svc.runner.sshd;

import java.util.function.Function;

public final class ExceptionFnUtil {

	private ExceptionFnUtil() {
	}

	@FunctionalInterface
	public interface ThrowingFunction<T, R> {
		R apply(T t) throws Exception;
	}

	/**
	 * Turns a function that throws checked exceptions into a Function that rethrows them unchanged.
	 */
	public static <T, R> Function<T, R> sneakyFn(ThrowingFunction<T, R> fn) {
		return t -> {
			try {
				return fn.apply(t);
			} catch (Exception e) {
				throw ExceptionFnUtil.<RuntimeException>sneakyThrow(e);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneakyThrow(Exception e) throws E {
		throw (E) e;
	}
}
