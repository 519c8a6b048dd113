package com.obvezo.cognos.common;

import com.obvezo.cognos.Copyright;

import org.apache.axis.AxisFault;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Modeler Common\r\n\r\n© Copyright Example Corp. 1994, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class CognosAxisFault
{
	private AxisFault _exception = null;
	private static final String NO_RESPONSE_MSG = "Can't connect to Cognos BI server. there is no response for connection request.";
	private String enterKey = System.getProperty("line.separator");

	public CognosAxisFault(AxisFault exception)
	{
		this._exception = exception;
	}
	
	private String getMessage()
	{
		return this._exception.getMessage();
	}
	
	private String getSeverity()
	{
		String rs = "";
		
		try {
			Element[] messages = this._exception.getFaultDetails();
			Element details = messages[0];
			NodeList tempNodes = details.getElementsByTagName("severity");
			if (tempNodes != null && (tempNodes.getLength() > 0)) {
				rs = tempNodes.item(0).getTextContent();
			}
		} catch (Exception ex) {
			//Return an empty string.
		}
		
		return rs;
	}
	
	private String getErrorCode()
	{
		String rs = "";
		
		try {
			Element[] messages = this._exception.getFaultDetails();
			Element details = messages[0];
			NodeList tempNodes = details.getElementsByTagName("errorCode");
			if (tempNodes != null && (tempNodes.getLength() > 0)) {
				rs =  tempNodes.item(0).getTextContent();
			}
		} catch (Exception ex) {
			//Return an empty string.
		}

		return rs;
	}

	private String[] getDetails()
	{
		try {
			int cnt = 0;
			String[] rs = null;			
			Element[] messages = this._exception.getFaultDetails();
			Element details = messages[0];
			
			NodeList tempNodes = details.getElementsByTagName("messageString");

			//Compute element number first.
			for (int i = 0; i < tempNodes.getLength(); i++) {
				if (tempNodes.item(i).getTextContent().length() > 0) {						
					cnt++;
				}
			}
			
			if (cnt == 0) {
				return null;
			}
			
			rs = new String[cnt];
			
			cnt = 0;
			for (int i = 0; i < tempNodes.getLength(); i++) {
				if (tempNodes.item(i).getTextContent().length() > 0) {						
					rs[cnt++] = tempNodes.item(i).getTextContent();
				}
			}
			
			return rs;
		} catch (Exception ex) {
			return new String[]{""};
		}
		
		
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("Message:").append(getMessage()).append(enterKey);
		
		sb.append("PromptMsg:").append(getPromptMsg()).append(enterKey);
		
		sb.append("Severity:").append(getSeverity()).append(enterKey);
		
		sb.append("ErrorCode:").append(getErrorCode()).append(enterKey);

		String[] detailsMsgList =  getDetails();
		
	
		sb.append("Details:").append("\n");
		if (detailsMsgList != null) {
			for (int i = 0; i < detailsMsgList.length; i++) {
				sb.append("\t").append(detailsMsgList[i]).append("\n");
			}
		}
		
		return sb.toString();
	}
	
	public String getFullXMLString()
	{
		try {
			String rs  = CognosUtil.w3cDocument2XML(this._exception.getFaultDetails()[0].getOwnerDocument());
			if (isNullXMLMsg(rs)) {
				rs = null;
				
				if (this._exception.detail != null) {
					if (this._exception.detail.getMessage() != null && 
							this._exception.detail.getMessage().length() > 0) {
						rs = this._exception.detail.getMessage();
					}
				}

				if (rs == null) {
					rs = NO_RESPONSE_MSG;
				}
			}

			return rs;
		}catch(Exception ex) {
			return "";
		}
	}
	
	
    /**
     * Get the prompt message from the promptInfo items, or from the detail messages if there are none.
     */
    private String getPromptMsg() {
    	String rs = "";
		Element[] messages = this._exception.getFaultDetails();
		if (messages == null || messages.length == 0) {
			return rs;
		}
		Element details = messages[0];
		NodeList nodes = details.getElementsByTagName("promptInfo");
		if (nodes != null && nodes.getLength() > 0) {
			nodes = ((Element) nodes.item(0)).getElementsByTagName("item");
			if (nodes != null && nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); i++) {
					String textContent = nodes.item(i).getTextContent();
					if (rs.length() == 0) {
						rs = textContent;
					} else {
						rs += enterKey;
						rs += textContent;
					}
				}
			}
		}
		
		//If PromptInfo element was not found.
		if (rs.length() == 0) {
			String[] detailsMsgList =  getDetails();
			if (detailsMsgList != null) {
				for (int i = 0; i < detailsMsgList.length; i++) {
					String detailsMsg = detailsMsgList[i];
					String tmpMsg = "";
					
					if (detailsMsgList.length > 1) {
						tmpMsg = String.valueOf(i) + ": ";
						tmpMsg += getErrorMsgContent(detailsMsg);
					} else {
						tmpMsg += getErrorMsgContent(detailsMsg);
					}
					
					if (rs.length() > 0) {
						rs += enterKey;
					}
					
					rs += tmpMsg;
				}
			}
			
		}
		
		
		return rs;
    }
    
    /**
     * Get error message content, whole message start from the first occurred space.
     * For a string like "rsvpcas-0013 Authentication service failed."
     * we just get "Authentication service failed." part from this string.
     */
    private String getErrorMsgContent(String detailsMsg) {
    	//If it has character "-" and only digits between - and " ", then it is error message, get content from message content.
    	String rs = "";
    	
    	if (detailsMsg == null || detailsMsg.length() == 0) {
    		return null;
    	}
    	
    	int index = detailsMsg.indexOf(" ");
		if (index > 0) {
			String tmpContent = detailsMsg.substring(index + 1);
			//Get string before space now, maybe this string has a "-" like rsvpcas-.
			String tmpPreStr = detailsMsg.substring(0, index);
			
			index = tmpPreStr.lastIndexOf('-');
			if (!(index > 0 && index != tmpPreStr.length())) {
				return detailsMsg;
			}
			//OK , it should be a error message string, if all of its left characters are digits.
			String leftStr = tmpPreStr.substring(index + 1, tmpPreStr.length());
			if (leftStr.length() == 0) {
				//Should be something wrong, just return the complete string.
				return detailsMsg;
			}
			
			for (int i=0; i<leftStr.length(); i++){
				char charati = leftStr.charAt(i);
				if (charati < '0' || charati > '9') {
					return detailsMsg;
				}
			}
			
			//Right now, it should be a error message, let's return the simple content.
			rs = tmpContent;			
		} else {
			//No space, return the complete string.
			rs = detailsMsg;
		}
		
		return rs;	
	}
    
	private boolean isNullXMLMsg(String rs)
	{
		boolean isNullMsg = false;
		
		if (rs != null && rs.length() > 0 && rs.startsWith("<?xml")) {
			rs = rs.substring(5);
			if ((rs.contains("<"))) {
				isNullMsg = false;
			} else {
				isNullMsg = true;
			}
		}
		
		return isNullMsg;
	}
}
