package com.taldelor.api.net.command;

import com.taldelor.api.net.json.JsonResponse;

/**
 * Reports a user for one of its room messages.
 */
public class ReportCommand extends JsonCommand
{
	private static String COMMAND_NAME = "Report";
	
	public ReportCommand()
	{
		super(COMMAND_NAME);
	}
	
	/**
	 * msgType is the MessageType ordinal; msg is the text or the download URL of the message.
	 */
	public final void setReport(int reportType, String content, int msgType, String msg, String reportedUser, String recordID)
	{
		addParam("ReportType", reportType);
		addParam("Content", content);
		addParam("MsgType", msgType);
		addParam("Msg", msg);
		addParam("ReportedUID", reportedUser);
		addParam("RecordID", recordID);
	}
	
	@Override
	final void onReply(JsonResponse res, int code)
	{
		synchronized (this)
		{
			// Same order as the other commands: the future's code first, then onReported.
			getFuture().setCode(code);
		}
		onReported(code);
	}
	
	/**
	 * Called on the queue thread with the result code.
	 */
	public void onReported(int code)
	{
	}
}
