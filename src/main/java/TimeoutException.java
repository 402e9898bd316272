/**
 * Checked exception type that carries no fields or behavior of its own.
 */
class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;
}
