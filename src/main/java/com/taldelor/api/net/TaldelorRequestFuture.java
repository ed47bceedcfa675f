package com.taldelor.api.net;

import java.util.concurrent.FutureTask;

/**
 * The future of one queued HTTP job. The job sets the result code while it runs; get() returns
 * that code once the job has finished.
 */
public class TaldelorRequestFuture extends FutureTask<Integer>
{
	private volatile int code = 0;
	
	public TaldelorRequestFuture(Runnable job)
	{
		super(job, null);
	}
	
	public final void setCode(int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	@Override
	protected void set(Integer v)
	{
		// Ignores the runnable's null result and completes with the code the job set, so get()
		// returns that code.
		super.set(code);
	}
}
