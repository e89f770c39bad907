package com.selsario.skywalk.sra.dto;

import java.util.List;

/**
 * The SRA service's answer to one SRARequest. A returnCode of -1 means the task still runs.
 */
public class SRAResponse {
    public String sraResultXml;
    public List<String> logs;
    public int taskID;
    public int progress;
    public int returnCode;
}
