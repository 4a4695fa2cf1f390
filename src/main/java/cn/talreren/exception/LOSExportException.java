/*
 * LOException subtype with the usual four constructors, each forwarding its message and cause
 * unchanged; it carries no fields beyond the serial version.
 */
package cn.talreren.exception;

public class LOSExportException extends LOException{
	
	private static final long serialVersionUID = 1L;
	
    public LOSExportException() {
        super();
    }

    public LOSExportException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
    public LOSExportException(String message) {
        super(message);
    }

    public LOSExportException(Throwable throwable) {
        super(throwable);
    }
}
