package com.quavemex.ncssafety;

import java.util.List;

/**
 * Holds one server reply. The constructor sets every field, and the fields stay public.
 */
public class BOResult {

	// ============================
	// = Public Class Variables
	// ============================
	/**
	 * Command
	 */
	public String _cmd;
	
	/**
	 * Result state
	 */
	public Boolean _state;
	
	/**
	 * Result message number; negative values mean failure
	 */
	public Integer _messageNo;
	
	/**
	 * Message from server
	 */
	public String _message;
	
	/**
	 * Raw response
	 */
	public String _rawResponse;
	
	/**
	 * Data result
	 */
	public List<Object> _data;
	
	// ============================
	// = Public Methods
	// ============================
	/**
	 * Construct 
	 * @param cmd
	 * @param state
	 * @param messageNo
	 * @param message
	 * @param data
	 * @param rawResponse
	 */
	public BOResult(String cmd, Boolean state, Integer messageNo, String message,  List<Object> data, String rawResponse){
		this._cmd = cmd;
		this._state = state;
		this._messageNo = messageNo;
		this._message = message;
		this._rawResponse = rawResponse;
		this._data = data;
	}
	
	/**
	 * Returns the results
	 * @return the message followed by its number
	 */
	public String getResult(){
		// Gives the message, then the number in brackets. For example, "Saved" and 2 give "Saved
		// (2)". A null message prints as "null".
		return String.format("%s (%d)", this._message, this._messageNo);
	}
	
}
