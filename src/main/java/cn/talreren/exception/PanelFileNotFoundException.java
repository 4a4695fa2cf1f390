/*
 * LOException subtype with four constructors that forward a message, a cause, both or neither to
 * the parent; it declares no other members.
 */
package cn.talreren.exception;

public class PanelFileNotFoundException extends LOException {

	private static final long serialVersionUID = 1L;

	public PanelFileNotFoundException() {
		super();
	}

	public PanelFileNotFoundException(String message) {
		super(message);
	}

	public PanelFileNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public PanelFileNotFoundException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
