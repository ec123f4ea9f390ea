/*
 * A Spring BeansException subtype that only hands its message and cause to the parent and adds no
 * state of its own.
 */
package pl.meldetix.scjdbc4jpa.jpa.exceptions;

import org.springframework.beans.BeansException;

public class JpaDaoBeanInitializationException extends BeansException {

	private static final long serialVersionUID = -519652391518856950L;

	public JpaDaoBeanInitializationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
