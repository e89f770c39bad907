package com.selsario.skywalk.sra.dto;

/**
 * One call to the SRA service: the masked command document, or a poll of the task it started.
 */
public class SRARequest {
    public String sraCmdXml;
    public String logLevel;
    // -1 until the service names a task
    public int taskID = -1;
}
