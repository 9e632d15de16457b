package com.quavemex.ncssafety;

/**
 * An id and name pair shown in a spinner; the spinner shows the name.
 */
public class SpinnerObject {

	private int id;
	private String name;

	public SpinnerObject(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
