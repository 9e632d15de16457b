/*
 * Serializable holder for one behavior record's submission id and five text fields, built from a
 * server row and passed between activities as an intent extra.
 */
package com.quavemex.ncssafety;

import java.io.Serializable;

public class BehaviorRecord implements Serializable{

	public int SubmissionId;
	public String form_date;
	public String observer;
	public String location;
	public String task;
	public String observer_time;
	
	public BehaviorRecord(int SubmissionId, String date, String observer, String location, String task, String observer_time) {
		this.SubmissionId = SubmissionId;
		this.location = location;
		this.form_date = date;
		this.observer = observer;
		this.task = task;
		this.observer_time = observer_time;
	}
	
}
