/*
 * Holds the XML text returned for a command, either set directly or built as an error response
 * from a description and a fix hint. DEFAULT_ERROR_RESULT is one shared, preset error instance.
 */
package com.selsario.sra;

public class CommandResult {
	/**
	 * Two %s slots, filled in order with the description and the fix hint, each escaped for XML.
	 */
	private static final String DEFAULT_ERROR_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "<Response xmlns=\"http://www.vmware.com/srm/sra/v2\">\n"
			+ "  <Error>\n"
			+ "    <Description>%s</Description>\n"
			+ "    <FixHint>%s</FixHint>\n"
			+ "  </Error>\n"
			+ "</Response>\n";
	public static final CommandResult DEFAULT_ERROR_RESULT = new CommandResult("Error occured during SRA command",
					"Please contact Customer Support.");
	
	private String resultXML;

	public CommandResult() {

	}
	
	public CommandResult(String xml) {
		resultXML = xml;
	}
	
	public CommandResult(String errDescription, String errHint) {
		resultXML = String.format(DEFAULT_ERROR_FORMAT, escape(errDescription), escape(errHint));
	}

	private static String escape(String text) {
		// String.valueOf turns null into the text "null". The ampersand is replaced first so the
		// entities added for angle brackets are not escaped again, for example "a<b&c" becomes
		// "a&lt;b&amp;c".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void setResultXML(String xml) {
		resultXML = xml;
	}

	public String getResultXML() {
		return resultXML;
	}
}
