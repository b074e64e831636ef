package com.belnodex.platform.cor.execution;

import com.belnodex.platform.conf.AppConstants;

/**
 * @brief Class describing error encountered during
 * COR process
 */
public class ExecutionError {

	/**
	 * Kept as the triggering exception; logError may store null here.
	 */
	private Throwable cause;
    private String message;
    private AppConstants.ErrorType type;

	/**
	 * @param cause the cause to set
	 */
	public void setCause(Throwable cause) {
		this.cause = cause;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(AppConstants.ErrorType type) {
		this.type = type;
	}



    public Throwable getCause() {
    	return cause;
    }

    public String getMessage() {
    	return message;
    }

	public AppConstants.ErrorType getType() {
		return type;
	}
	
}
