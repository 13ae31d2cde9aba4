/*
 * Checked exception that carries no message of its own; it has only the implicit no-argument
 * constructor.
 */
package pl.edu.velvaro.adm.sign.exception;

public class DriverNotFoundException extends Exception {
	private static final long serialVersionUID = -7643118984687931571L;
}
