package ru.fensalin.caliber;

/**
 * Checks the text entered in a dialog before OK hands it on. data is the entered String.
 */
public interface OnValidate {
	public ValidationResult validate(Object data);

	/** Verdict of a validator; the message is shown after "Ошибка: " when the input is refused. */
	public static class ValidationResult {
		private final boolean valid;
		private final String message;

		public ValidationResult(boolean valid) {
			this(valid, null);
		}

		public ValidationResult(boolean valid, String message) {
			this.valid = valid;
			this.message = message;
		}

		public boolean isValid() {
			return valid;
		}

		public String getMessage() {
			return message;
		}
	}
}
